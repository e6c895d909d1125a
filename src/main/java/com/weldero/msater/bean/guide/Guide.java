/*
 * Holds one help article as filled from server data. Title, type and url can be read back; id and
 * stitle have setters only, so nothing here reads them. Serializable lets an article go into a
 * Bundle as an extra.
 */
package com.weldero.msater.bean.guide;

import java.io.Serializable;

/**
 * 帮助文章: one help article (its page is http://www.guide-site.example + url).
 */
public class Guide implements Serializable {

    private String id;
    private String stitle;
    private String title;
    private String type;
    private String url;

    public void setId(String id) {
        this.id = id;
    }

    public void setStitle(String stitle) {
        this.stitle = stitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
