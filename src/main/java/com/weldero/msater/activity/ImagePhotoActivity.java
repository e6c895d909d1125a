/*
 * Shows a swipeable set of pictures with a position counter. onCreate checks the extras and fills
 * the shared paths array before the inner PhotoAdapter is attached, and the adapter reads that
 * array for its page count and for each page. Each page is an ImageView that Picasso fills from
 * the URL that toUrl builds. A page-change listener and one direct call in onCreate both go
 * through showIndex, so the counter follows the pager. Only onCreate assigns paths, so getCount
 * stays stable while the pager is alive.
 */
package com.weldero.msater.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.weldero.msater.R;

/**
 * 查看图片: the order's pictures, one a page. Extras: "path" (String[], paths on the image
 * server or full URLs) and "id" (int, the picture to open at). A tap on a picture closes it.
 */
public class ImagePhotoActivity extends Activity {

    /**
     * Joined to relative paths by toUrl with exactly one slash between them.
     */
    private static final String HOST = "http://www.shop.example";

    private String[] paths;
    private TextView indexText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_photo);

        paths = getIntent().getStringArrayExtra("path");
        // A missing extra becomes an empty array, so getCount, showIndex and instantiateItem never
        // see null. The pager then simply has no pages.
        if (paths == null) {
            paths = new String[0];
        }
        int position = getIntent().getIntExtra("id", 0);
        // An index outside the array falls back to the first page. For example, id 3 with only 2
        // paths starts at 0, and so does any id when the array is empty.
        if (position < 0 || position >= paths.length) {
            position = 0;
        }

        indexText = (TextView) findViewById(R.id.image_photo_index);
        ViewPager pager = (ViewPager) findViewById(R.id.image_photo_pager);
        pager.setAdapter(new PhotoAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        pager.setCurrentItem(position);
        // The counter is also set directly here, so it shows even if no page-change callback
        // follows setCurrentItem.
        showIndex(position);
    }

    private void showIndex(int position) {
        // Shows a 1-based counter: position 2 of 5 paths gives "3/5". An empty list shows blank
        // text instead of "1/0".
        indexText.setText(paths.length == 0 ? "" : (position + 1) + "/" + paths.length);
    }

    private static String toUrl(String path) {
        // Anything starting with "http" passes through unchanged, https included.
        if (path.startsWith("http")) {
            return path;
        }
        // "img/a.jpg" and "/img/a.jpg" both become HOST + "/img/a.jpg".
        return HOST + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Each page's ImageView is also the key object returned by instantiateItem, which is why
     * isViewFromObject compares by identity.
     */
    private class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return paths.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePhotoActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            String path = paths[position];
            // A null entry, an empty string or the text "null" gets no load. That leaves a blank
            // page that still closes on tap.
            if (path != null && path.length() > 0 && !path.equals("null")) {
                Picasso.with(ImagePhotoActivity.this).load(toUrl(path)).into(imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, so pages leaving the pager do not pile
            // up in the container.
            container.removeView((View) object);
        }
    }
}
