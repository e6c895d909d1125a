/*
 * Shows an about screen with a fixed version string and a website label; tapping the label opens
 * the site in an external viewer through an ACTION_VIEW intent, and StatService is told of each
 * pause and resume.
 */
package com.weldero.msater.fragment.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class AboutFragment extends Fragment {

    private View rootView;

    private TextView versionView;
    private TextView websiteView;

    //---------------------------------------------------------------------------------

    private void initViews() {
        versionView = (TextView) rootView.findViewById(R.id.fragment_about_version);
        websiteView = (TextView) rootView.findViewById(R.id.about_website);
    }

    private void initListeners() {
        websiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.craftbot.example/");
                // The system picks an app that handles the web URI; if no app can handle it,
                // startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    //---------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about,container,false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        initListeners();

        // The version text is a literal, not read from the package info, so it has to be edited
        // along with the app version.
        versionView.setText("巧匠宝—师傅版v2.4.1");

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
