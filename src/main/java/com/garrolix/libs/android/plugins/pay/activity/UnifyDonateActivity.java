/*
 * Shows donation options loaded from the pay service, lets the user pick one or type an amount,
 * and creates and pays a donation order. onResume calls loadDonateData, which binds the views,
 * fills optionContainer with one row and one divider per goods item, and selects the first row
 * through selectItem. selectItem fills the amount and the note hint from the chosen item.
 * submitDonate turns the amount into cents, creates the order and hands it to payOrder, closing
 * the screen on success. selectedItem and selectedItemId carry the choice from selectItem to
 * submitDonate.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.RoundImageView;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;

import app.account.model.UserInfo;
import app.core.ColorIds;
import app.core.DimenIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.login.AccountManager;
import app.pay.PayManager;

import image.ImageLoader;

import model.Goods;

import payment.PayCallback;

import utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UnifyDonateActivity extends BaseAppActivity {

    private RoundImageView avatarImage = null;
    private TextView nameText = null;
    private TextView descText = null;
    private EditText amountInput = null;
    private EditText noteInput = null;
    private ViewGroup optionContainer = null;
    private PaymentsLayout paymentsLayout = null;
    private Button donateButton = null;

    /**
     * Set by selectItem from the item's image value and passed to createDonateOrder; it stays null
     * when no options load.
     */
    private String selectedItemId = null;
    private Goods selectedItem = null;

    private void prepareConfig() {
        PayManager passportManager = PayManager.getInstance();
    }

    /**
     * Runs on each onResume, so the views are bound again and the option list is reloaded and
     * rebuilt every time the screen returns.
     */
    private void loadDonateData() {
        avatarImage = getView(ViewIds.avatar);
        nameText = getView(ViewIds.donate_name);
        optionContainer = getView(ViewIds.option_container);
        descText = getView(ViewIds.currency);
        amountInput = getView(ViewIds.amount);
        noteInput = getView(ViewIds.note);
        paymentsLayout = getView(ViewIds.payments);
        donateButton = getView(ViewIds.submit);
        donateButton.setOnClickListener(v -> submitDonate(v));

        descText.setText(PayManager.getCurrencyMark(getApp()));

        prepareConfig();

        showProgressDialog();
        PayManager.getInstance().loadGoods(getApp(), (long) getApp().getChannelId(), "DONATE", (ok, list) -> {
            hideProgressDialog();

            // When the list is missing or empty, no option is selected and the amount defaults to
            // "1", so a custom donation can still be submitted.
            if (ok && list != null && list.size() > 0) {
                runOnSafeUiThread(() -> {

                    // Existing rows are removed first, so a reload does not duplicate options.
                    optionContainer.removeAllViews();

                    int selectColor = getResources().getColor(ColorIds.donate_selected_background);
                    int normalColor = getResources().getColor(ColorIds.donate_text_normal);

                    int imageWidth = getResources().getDimensionPixelSize(DimenIds.donate_image_size);
                    int lineHeight = getResources().getDimensionPixelOffset(DimenIds.divider_height);

                    ViewGroup firstItemView = null;
                    Goods firstItem = null;

                    for (int i = 0; i < list.size(); i++) {
                        Goods goods = list.get(i);

                        ViewGroup itemView = (ViewGroup) getLayoutInflater().inflate(LayoutIds.item_donate_option, optionContainer, false);
                        ImageView imageView = itemView.findViewById(ViewIds.image);
                        IconTextView iconTextView = itemView.findViewById(ViewIds.icon);
                        TextView titleView = itemView.findViewById(ViewIds.title);
                        TextView discountView = itemView.findViewById(ViewIds.discount);

                        iconTextView.setTextColor(Color.WHITE);

                        titleView.setTextColor(normalColor);
                        titleView.setText(goods.getName());

                        if (StringUtils.isNotEmpty(goods.getImage())) {
                            ImageLoader.load(goods.getImage(), imageView, new ImageLoader.ThumbnailSize(imageWidth, imageWidth), true, null);
                        }

                        // A discount below 100 is shown as a percentage label; no discount, or one
                        // of 100 or more, hides the label.
                        if (goods.getDiscount() != null && goods.getDiscount() < 100) {
                            discountView.setText(getString(StringIds.discount_format, goods.getDiscount()));
                        } else {
                            discountView.setVisibility(View.GONE);
                        }

                        itemView.setOnClickListener(v -> {
                            selectItem(itemView, goods);
                        });
                        optionContainer.addView(itemView);

                        View lineView = new View(this);
                        lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
                        lineView.setBackgroundResource(ColorIds.divider);
                        // Each option is followed by a plain divider View. selectItem skips the
                        // dividers because they are not ViewGroups.
                        optionContainer.addView(lineView);

                        if (firstItemView == null) {
                            firstItemView = itemView;
                            firstItem = goods;
                        }
                    }

                    // The first row is selected by default, which also fills the amount field.
                    selectItem(firstItemView, firstItem);
                });
            } else {
                runOnUiThread(() -> {
                    amountInput.setText("1");
                });
            }
        });

        // One second after loading, a tip is shown if the local time is before 05:00. The
        // four-digit "HHmm" strings compare correctly as text: "0312" is less than "0500".
        donateButton.postDelayed(() -> {
            String now = StringUtils.formatDate(new Date(), "HHmm");
            if (now.compareTo("0500") < 0) {
                toastSnackAction(getView(ViewIds.root), StringIds.late_night_tip, StringIds.ok, v -> {
                });
            }
        }, 1000);
    }

    /**
     * Highlights the clicked row, resets every other option row to the normal colors, and fills
     * the amount from the item's price.
     */
    private void selectItem(View itemView, Goods goods) {
        selectedItem = goods;

        int selectColor = getResources().getColor(ColorIds.donate_text_selected);
        int normalColor = getResources().getColor(ColorIds.donate_text_normal);

        for (int i = 0; i < optionContainer.getChildCount(); i++) {
            View view = optionContainer.getChildAt(i);
            if (view instanceof ViewGroup) {
                IconTextView iconTextView = view.findViewById(ViewIds.icon);
                TextView titleView = view.findViewById(ViewIds.title);
                ImageView imageView = view.findViewById(ViewIds.image);
                if (iconTextView != null && titleView != null) {
                    if (view == itemView) {
                        iconTextView.setTextColor(selectColor);
                        titleView.setTextColor(selectColor);
                    } else {
                        iconTextView.setTextColor(Color.WHITE);
                        titleView.setTextColor(normalColor);
                    }
                }
            }
        }

        selectedItemId = goods.getImage();

        // The discount is a percentage applied with integer division: a cash price of 1000 with
        // discount 80 gives 800, shown as "8.00".
        Integer price = goods.getDiscount() == null ? goods.getCashPrice() : goods.getCashPrice() * goods.getDiscount() / 100;
        amountInput.setText(StringUtils.format("%.2f", price * 1.0f / 100f));
        // The item name becomes the note hint, and submitDonate uses it as the description when
        // the note is left blank.
        noteInput.setHint(goods.getName());
    }

    private void submitDonate(View view) {
        String payMethod = paymentsLayout.getPayMethod();
        if (payMethod == null) {
            toastError(StringIds.select_pay_method);
            return;
        }

        int amount = 0;
        try {
            // The amount is sent in cents, rounded to the nearest cent.
            amount = (int) Math.round(Double.parseDouble(amountInput.getText().toString()) * 100);
            // Amounts that round to zero or below are rejected: "0.004" becomes 0.4 cents, which
            // rounds to 0. Text that cannot be parsed gets the same alert through the catch below.
            if (amount <= 0) {
                alert(StringIds.invalid_amount_title, StringIds.invalid_amount_message, StringIds.ok);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            alert(StringIds.invalid_amount_title, StringIds.invalid_amount_message, StringIds.ok);
            return;
        }

        // A guest donates with account id 0.
        Long userId = 0L;
        UserInfo userInfo = getApp().getUserInfo();
        if (userInfo != null) {
            userId = userInfo.getAccountId();
        }
        String desc = noteInput.getText().toString().trim();
        if (StringUtils.isBlank(desc) && noteInput.getHint() != null) {
            desc = noteInput.getHint().toString();
        }

        showProgressDialog(StringIds.creating_order);
        // The item id is null when no option was selected, so a typed amount alone can still
        // create an order.
        PayManager.getInstance().createDonateOrder(this, selectedItem == null ? null : selectedItem.getId(), userId, amount, desc, selectedItemId, payMethod, (ok, order) -> {
            if (ok) {
                showProgressDialog(StringIds.paying);
                PayManager.getInstance().payOrder(UnifyDonateActivity.this, order, new PayCallback() {
                    @Override
                    public void onSuccess(String payMethod, Map<String, Object> map) {
                        hideProgressDialog();
                        alert(StringIds.donate_success_title, StringIds.donate_success_message, StringIds.ok, (dialog, which) -> {
                            finish();
                        });
                    }

                    @Override
                    public void onFailure(String payMethod, int errCode, String msg) {
                        // Error codes 1, 2 and 4 show a failure toast, code 5 is handled as a
                        // success and closes the screen, and any other code only hides the dialog.
                        if (errCode == 1 || errCode == 2 || errCode == 4) {
                            toastError(StringIds.payment_failed);
                        } else if (errCode == 5) {
                            onSuccess(payMethod, new HashMap<>());
                        }
                        hideProgressDialog();
                    }
                });
            } else {
                hideProgressDialog();
                toastError(StringIds.payment_failed);
            }
        });
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activity_donate);
        initToolbar();
        setTitle(StringIds.donate_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDonateData();

        // A user who is not logged in, with "donate_after_login" set, is sent to the login screen, and this
        // screen closes.
        if (app.isNotLoggedIn() && app.getConfig().getBooleanValue("donate_after_login")) {
            AccountManager.getInstance().startLoginActivity(this);
            finish();
        }
    }
}
