/*
 * Score mall showing goods in a two-column grid, loaded from PayManager under the "MALL" category
 * for the app's channel. Each goods card shows price, score and a stock label. Tapping the card or
 * its buy button opens the cart screen for that item, or starts login if no user is signed in. The
 * cart button is hidden at start but has touch feedback set up, and opening the screen logs an
 * analytics event.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ColorIds;
import app.core.DimenIds;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.login.AccountManager;
import app.pay.PayManager;

import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;

import model.Goods;

import analytics.Analytics;

import utils.StringUtils;

import java.util.List;

public class UnifyScoreMallActivity extends BaseAppActivity {
    private ViewGroup contentContainer = null;
    private RecyclerView recyclerView = null;
    private TextView cartButton = null;

    private LayoutAdapter<Goods> adapter = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activityScoreMall);
        initToolbar();
        setTitle(StringIds.scoreMallTitle);
        contentContainer = getView(ViewIds.contentLayout);
        cartButton = getView(ViewIds.cartButton);
        recyclerView = getView(ViewIds.goodsRecycler);

        // The grid has two columns. GridSpacingDecoration's even-position check depends on this
        // count, so the two must change together.
        GridLayoutManager lm = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(lm);
        int spacingInPixels = getResources().getDimensionPixelSize(DimenIds.gridSpacing);
        GridSpacingDecoration decoration = new GridSpacingDecoration(spacingInPixels);
        recyclerView.addItemDecoration(decoration);

        adapter = new LayoutAdapter<Goods>() {
            @Override
            public void bindItem(LayoutViewHolder holder, Goods goods, int position, int viewType) {
                // Only view type 1 is filled in, which matches the single layout registered with
                // setLayoutId below.
                if (viewType == 1) {
                    TextView oldPriceText = holder.findView(ViewIds.originalPriceText);
                    TextView inStockText = holder.findView(ViewIds.stockText);
                    View buyButton = holder.findView(ViewIds.buyButton);
                    oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    ImageView imageView = holder.findView(ViewIds.goodsImage);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // More than 10 in stock counts as plenty, so a stock of exactly 10 shows the
                    // low-stock label in the warning color.
                    if (goods.getStock() > 10) {
                        inStockText.setText(getString(StringIds.stockSufficient));
                        inStockText.setTextColor(getResources().getColor(ColorIds.accentColor));
                    } else {
                        inStockText.setText(getString(StringIds.stockLow));
                        inStockText.setTextColor(getResources().getColor(ColorIds.warningColor));
                    }
                    holder.setText(ViewIds.goodsNameText, goods.getName());
                    holder.setText(ViewIds.goodsDescText, goods.getDescription());
                    // The cash price is stored in hundredths: 1999 becomes 19.99, shown after the
                    // original-price prefix.
                    holder.setText(ViewIds.originalPriceText, getString(StringIds.originalPricePrefix) + StringUtils.format("%.2f", goods.getCashPrice() / 100.0));
                    holder.setText(ViewIds.scoreText, getString(StringIds.scoreFormat, goods.getScore()));
                    if (StringUtils.isNotEmpty(goods.getImage())) {
                        holder.setImageUrl(ViewIds.goodsImage, goods.getImage());
                    } else {
                        holder.setImageRes(ViewIds.goodsImage, DrawableIds.defaultGoodsImage);
                    }

                    // Listeners are set again on every bind, so a reused holder always points to
                    // the goods it is showing now.
                    buyButton.setOnClickListener(view -> onBuyClicked(goods, view));
                    holder.itemView.setOnClickListener(view -> onItemClicked(goods, view));
                }
            }

            private void onBuyClicked(Goods item, View view) {
                onGoodsClicked(item);
            }

            private void onItemClicked(Goods goods, View view) {
                onGoodsClicked(goods);
            }
        };
        adapter.setLayoutId(1, LayoutIds.itemGoods);
        recyclerView.setAdapter(adapter);

        // The channel id is cast to long for the call. The result arrives in onGoodsLoaded, which
        // hands any UI work to the UI thread.
        PayManager.getInstance().loadGoods(getApp(), (long) getApp().getChannelId(), "MALL", (b, goods) -> {
            onGoodsLoaded(b, goods);
        });

        cartButton.setVisibility(View.GONE);
        cartButton.setAlpha(0.5F);
        // The touch listener only changes alpha, and the listener returns false so normal click
        // handling still happens.
        cartButton.setOnTouchListener((view, event) -> onCartTouch(view, event));
        Analytics.getInstance().logEvent(app, "score_mall");
    }

    /**
     * Without a user this opens login and stays here. With a user it passes the goods id under the
     * "KGI" extra to the cart screen.
     */
    private void onGoodsClicked(Goods goods) {
        if (getApp().getUserInfo() == null) {
            AccountManager.getInstance().startLoginActivity(this);
            return;
        }
        Intent intent = new Intent(this, UnifyScoreMallCartActivity.class);
        intent.putExtra("KGI", goods.getId());
        startActivity(intent);
    }

    /**
     * On failure the old items stay in place, and only a toast is shown.
     */
    private void onGoodsLoaded(boolean b, List<Goods> goods) {
        hideProgressDialog();
        if (!b) {
            toastError(StringIds.loadFailed);
            return;
        }
        runOnSafeUiThread(() -> {
            updateGoods(goods);
        });
    }

    private void updateGoods(List<Goods> goods) {
        adapter.setItems(goods);
        adapter.notifyDataSetChanged();
    }

    private boolean onCartTouch(View view, MotionEvent event) {
        // Masking removes the pointer index bits, so multi-touch events match the plain action
        // codes.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        if (actionCode == MotionEvent.ACTION_UP) {
            // Lifting the finger dims the button to 0.3. Every other action, including move and
            // cancel, makes it fully opaque.
            cartButton.setAlpha(0.3F);
        } else {
            cartButton.setAlpha(1.0F);
        }
        return false;
    }

    /**
     * Puts spacing to the left of and below each grid cell, and skips the left spacing for the
     * first column.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets bottom spacing. With two columns, even layout positions (0, 2, 4…)
            // are in the left column, so only right-column items keep the left gap.
            outRect.left = spacing;
            outRect.bottom = spacing;

            // Items in the left column get no left spacing
            if (parent.getChildLayoutPosition(view) % 2 == 0) {
                outRect.left = 0;
            }
        }
    }
}
