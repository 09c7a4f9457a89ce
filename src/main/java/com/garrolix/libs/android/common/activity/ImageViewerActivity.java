/*
 * Shows a swipeable, zoomable gallery of images whose URIs are read from a JSON file named in the
 * launching intent. onCreate parses the file into URIs, hands them to a pager adapter that
 * inflates one zoomable view per page with a spinning loading icon, then jumps to the requested
 * index. A page-change listener keeps the title at position/count, and each page's image listener
 * hides its spinner once the image is ready. Without a file path the activity shows an error toast
 * and finishes.
 */
package com.garrolix.libs.android.common.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.libs.android.common.widgets.IconTextView;

import core.ResAnim;
import app.resources.ResId;
import app.resources.ResLayout;
import app.resources.ResString;

import logging.Logger;

import utils.FileUtils;
import utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends BaseActivity
{
    private static final Logger LOG = Logger.getLogger(ImageViewerActivity.class);

    protected ViewGroup topLayout = null;
    protected ViewGroup bottomLayout = null;

    private ViewPager viewPager = null;

    /**
     * Created with the activity so the page listener can read its count.
     */
    private ImagePagerAdapter adapter = new ImagePagerAdapter();

    private void setCurrentPage(final int pos)
    {
        viewPager.setCurrentItem(pos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ResLayout.activity_image_viewer);

        initToolbar();
        topLayout = getView(ResId.top_layout);
        bottomLayout = getView(ResId.bottom_layout);

        viewPager = getView(ResId.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Titles are one-based, e.g. position 2 of 5 pages shows "3/5".
                setTitle((position + 1) + "/" + adapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        viewPager.setAdapter(adapter);

        // The start page defaults to the first image when the extra is absent.
        int index = getIntent().getIntExtra("SELECTED_INDEX", 0);
        String jsonFile = getIntent().getStringExtra("IMAGE_URIS_JSON_FILES");

        if (StringUtils.isNotBlank(jsonFile))
        {
            // The file must hold a JSON array of strings; each string is turned into a URI with
            // Uri.parse.
            List<String> paths = JSON.parseArray(FileUtils.readString(new File(jsonFile)), String.class);
            List<Uri> uris = new ArrayList<>();
            for (String path : paths)
                uris.add(Uri.parse(path));
            adapter.setUris(uris);
            // setUris only swaps the list reference, so this notification is what makes the pager
            // build its pages.
            adapter.notifyDataSetChanged();
            // Called from onCreate on the UI thread, so runOnUiThread runs this at once rather
            // than later.
            runOnSafeUiThread(() -> setCurrentPage(index));
        }
        else
        {
            toast(ResString.invalid_params);
            finish();
        }
    }

    /**
     * Only onReady acts: it stops the rotation on the loading icon and removes the icon; the other
     * image events leave it as it is.
     */
    private static class ImageReadyListener implements SubsamplingScaleImageView.OnImageEventListener
    {
        private View view;

        public ImageReadyListener(View v)
        {
            view = v;
        }

        @Override
        public void onReady()
        {
            Animation animation = view.getAnimation();
            if (animation != null)
                animation.cancel();
            view.setVisibility(View.GONE);
        }

        @Override
        public void onImageLoaded()
        {
        }

        @Override
        public void onPreviewLoadError(Exception e)
        {
        }

        @Override
        public void onImageLoadError(Exception e)
        {
        }

        @Override
        public void onTileLoadError(Exception e)
        {
        }

        @Override
        public void onPreviewReleased()
        {
        }
    }

    /**
     * Page keys are the page views themselves: instantiateItem adds and returns the inflated view,
     * isViewFromObject compares by identity, and destroyItem removes that same view.
     */
    private static class ImagePagerAdapter extends PagerAdapter
    {
        private List<Uri> uris = new ArrayList<>();

        @Override
        public int getCount()
        {
            return uris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final Uri uri = uris.get(position);

            View view = View.inflate(container.getContext(), ResLayout.item_image_viewer, null);

            SubsamplingScaleImageView imageView = view.findViewById(ResId.scale_image_view);
            IconTextView icon = view.findViewById(ResId.loading_icon);

            // Each page gets its own rotation on its loading icon, stopped later by
            // ImageReadyListener.onReady.
            Animation animation = AnimationUtils.loadAnimation(container.getContext(), ResAnim.rotate);
            icon.startAnimation(animation);

            imageView.setOnImageEventListener(new ImageReadyListener(icon));
            imageView.setImage(ImageSource.uri(uri));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        /**
         * Replaces the list without notifying the pager; callers must call notifyDataSetChanged
         * afterwards.
         */
        public void setUris(List<Uri> uris)
        {
            this.uris = uris;
        }
    }
}
