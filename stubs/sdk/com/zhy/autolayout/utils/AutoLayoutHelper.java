// Stand-in for AutoLayout's AutoLayoutHelper: the children keep their sizes, as in the plain Auto* layouts.
package com.zhy.autolayout.utils;

import android.view.ViewGroup;

public class AutoLayoutHelper {

    private final ViewGroup host;

    public AutoLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /** Would rescale the children's dimensions to the design size; the stand-in leaves them as laid out. */
    public void adjustChildren() {
    }
}
