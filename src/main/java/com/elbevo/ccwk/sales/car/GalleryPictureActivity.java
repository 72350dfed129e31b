/*
 * Shows the picture URLs passed in the starting intent as a swipeable gallery and opens it at the
 * given position. The thread policy is relaxed first, and then the URLs are copied into a list
 * that backs the pager adapter.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.elbevo.ccwk.sales.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

/**
 * Gallery Picture Activity
 */
public class GalleryPictureActivity extends Activity {

    private GalleryViewPager galleryViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Lets the main thread do work that StrictMode would otherwise flag, such as disk or
        // network access, before the layout and adapter are created.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.gallery_view_pager);
        Intent i = getIntent();
        // The intent must carry a "pictureUrl" string array; when "position" is absent, getInt
        // returns 0.
        String[] pictureUrl = i.getExtras().getStringArray("pictureUrl");
        int position = i.getExtras().getInt("position");
        //show the pictures
        if(pictureUrl.length > 0){
            try {
                List<String> urls = new ArrayList<String>();
                //put picture url to the urls
                Collections.addAll(urls, pictureUrl);
                UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, urls);
                galleryViewPager = (GalleryViewPager) this.findViewById(R.id.gallery_view_pager);
                galleryViewPager.setAdapter(pagerAdapter);
                // Selects the first page shown; for example, a position of 2 opens the third URL.
                galleryViewPager.setCurrentItem(position);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }

        }


    }


}
