/*
 * Feeds a ViewPager with banner pages that seem endless: getCount reports Integer.MAX_VALUE and
 * each position wraps by modulo. Pages come either from three bundled images or, when a non-empty
 * PushAction list was supplied, from each action's first image URL. A click on such an image hands
 * the action to PushAction.handleAction. Pages removed by destroyItem are queued and reused by
 * instantiateItem, and each page whose wrapped index is not 0 asks the host to show a carousel ad.
 */
package app.remote.records;

import app.promo.PushAction;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.vcompress.kit.R;

import image.ImageLoader;
import logging.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Banner轮播适配器
 */
public class BannerPagerAdapter extends PagerAdapter {

    private static final Logger log = Logger.getLogger(BannerPagerAdapter.class);

    private static final int[] banners = new int[]{
            R.mipmap.c_banner1,
            R.mipmap.c_banner2,
            R.mipmap.c_banner3,
    };

    private List<PushAction> items;
    private BaseAppActivity host = null;
    /**
     * Views removed by destroyItem wait here and are reused before any new layout is inflated.
     */
    private Queue<ViewGroup> recycled = new LinkedList<>();
    /**
     * This is computed once in the constructor, so later changes to the list never switch between
     * the bundled images and the PushAction pages.
     */
    private boolean empty = false;

    public BannerPagerAdapter(BaseAppActivity host, List<PushAction> items) {
        this.host = host;
        this.items = items;
        this.empty = items == null || items.size() <= 0;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = recycled.poll();
        if (null == itemView) {
            itemView = View.inflate(container.getContext(), R.layout.activity_main_banner_item, null);
        }
        container.addView(itemView);

        ImageView iv_image = itemView.findViewById(R.id.iv_image);
        ViewGroup rl_ad = itemView.findViewById(R.id.rl_ad);
        // A recycled page may still carry the previous page's click listener. It is cleared so
        // that only pages with an image URL get one again below.
        iv_image.setOnClickListener(null);

        int index = 0;
        if (this.empty) {
            // The position wraps over the array. For example, position 4 with three banners gives
            // index 1.
            index = position % banners.length;
            iv_image.setImageResource(banners[index]);
        } else {
            index = position % this.items.size();
            PushAction action = this.items.get(index);
            if (action != null && action.getImageUrls() != null && action.getImageUrls().size() > 0) {
                ImageLoader.load(action.getImageUrls().get(0), iv_image);
                iv_image.setOnClickListener((v) -> {
                    openAd(container, action, v);
                });
            } else {
                ImageLoader.load(null, iv_image);
            }
        }

        // Only wrapped index 0 skips the carousel ad. With three bundled banners, that means
        // positions 0, 3, 6 and so on.
        if (index != 0) {
            this.host.showCarouselAd(rl_ad);
        }

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, Object view) {
        container.removeView((View) view);
        recycled.offer((ViewGroup) view);
    }

    private static void openAd(ViewGroup container, PushAction pushInfo, View v) {
        PushAction.handleAction(container.getContext(), pushInfo);
    }

}
