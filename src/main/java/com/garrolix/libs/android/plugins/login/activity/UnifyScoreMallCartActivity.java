/*
 * Lets a signed-in user buy one points-mall item, chosen by the goods id in the launching intent,
 * either with cash or with points plus cash. onActivityCreated binds the views, restores cached
 * delivery details and calls loadCart, whose result is drawn by refreshCartView; the pay-mode
 * radio group redraws through the same method. submitOrder checks the form, caches the delivery
 * fields, creates the order and starts payment. After a successful payment it polls the order
 * through queryOrder and handlePayResult until the status is PAYED or the retries run out.
 * cartItem and payByCash are the state that the drawing and submitting paths share.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.account.model.UserInfo;
import app.core.ColorIds;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.login.AccountManager;
import app.pay.PayManager;

import picker.AreaPicker;

import image.ImageLoader;

import model.Goods;
import model.Order;

import payment.PayCallback;

import analytics.Analytics;

import utils.StringUtils;

import java.util.Map;

public class UnifyScoreMallCartActivity extends BaseAppActivity {

    private ImageView productImage = null;
    private TextView productName = null;
    private TextView productDesc = null;
    private TextView levelBadge = null;
    private TextView cashPrice = null;
    private TextView pointsPrice = null;
    private TextView payNote = null;
    private RadioGroup payModeGroup = null;
    private RadioButton cashRadio = null;
    private RadioButton pointsRadio = null;
    private Button submitButton = null;
    private PaymentsLayout paymentsLayout = null;
    private EditText nameInput = null;
    private EditText cellInput = null;
    private TextView regionText = null;
    private EditText addressInput = null;
    private EditText remarkInput = null;

    /**
     * True for cash mode and false for points mode; it is sent inverted to createMallOrder and
     * decides which price line refreshCartView highlights.
     */
    private boolean payByCash = true;
    /**
     * Stays null until loadGoodsDetail succeeds; refreshCartView returns early and submitOrder
     * refuses while it is null.
     */
    private Goods cartItem = null;
    private Order pendingOrder = null;

    /**
     * Shows the progress dialog and asks for the order's details; the reply goes to
     * handlePayResult along with the remaining try count, so each poll carries its own budget.
     */
    private void queryOrder(Long intentID, Long userID, int tries) {
        showProgressDialog(StringIds.checking_payment);
        PayManager.getInstance().loadOrderDetail(app, intentID, userID, (ok, details) -> handlePayResult(tries, intentID, userID, ok, details));
    }

    /**
     * Lowers the budget by one before the next poll, so the chain of retries always ends.
     */
    private void retryQueryOrder(Long intentID, Long userID, int num) {
        queryOrder(intentID, userID, num - 1);
    }

    /**
     * Ends polling when the reply succeeds with status PAYED (any letter case): it refreshes
     * account info and shows a dialog that closes the screen. Otherwise, with tries left, it waits
     * 2000 ms and polls again. Starting from 10, this makes at most 11 queries and about 20
     * seconds of waiting before the unconfirmed-payment alert.
     */
    private void handlePayResult(int tries, Long intentID, Long userID, boolean ok, Order msg) {
        if (ok && msg != null && "PAYED".equalsIgnoreCase(msg.getStatus())) {
            if ("PAYED".equalsIgnoreCase(msg.getStatus())) {
                hideProgressDialog();
                AccountManager.getInstance().refreshAccountInfo(app, (ok2, msg2) -> {
                });
                alert(getString(StringIds.order_paid_title), getString(StringIds.order_paid_message), getString(StringIds.ok), (dialog, which) -> {
                    finish();
                });
            }
        } else {
            if (tries > 0) {
                // submitButton only supplies a view handler, so the delayed retry runs on the UI
                // thread.
                submitButton.postDelayed(() -> retryQueryOrder(intentID, userID, tries), 2000);
            } else {
                hideProgressDialog();
                alert(StringIds.payment_unconfirmed_title, StringIds.payment_unconfirmed_message, StringIds.ok);
            }
        }
    }

    /**
     * On failure the screen closes, because every later step needs the goods record.
     */
    private void loadCart(Long goodsId) {
        showProgressDialog();
        PayManager.getInstance().loadGoodsDetail(getApp(), goodsId, (ok, ret) -> {
            hideProgressDialog();
            if (!ok) {
                toastError(StringIds.load_goods_failed);
                finish();
                return;
            }

            cartItem = ret;

            // The view update is posted to the UI thread, since the callback may run on another
            // thread.
            runOnSafeUiThread(() -> {
                refreshCartView();
            });
        });
    }

    /**
     * Any checked id other than the cash button, including the id sent when the group is cleared,
     * counts as points mode.
     */
    private void onPayModeChanged(RadioGroup group, int checkedId) {
        payByCash = (checkedId == ViewIds.pay_mode_cash);
        refreshCartView();
    }

    /**
     * Returns early, showing a toast, at the first empty field among receiver name, cellphone and
     * address; the region and the remark may be empty.
     */
    private void submitOrder(View v) {
        if (cartItem == null) {
            toastError(StringIds.invalid_goods);
            finish();
            return;
        }

        String receivername = nameInput.getText().toString();
        String cellphone = cellInput.getText().toString();
        String region = regionText.getText().toString();
        String address = addressInput.getText().toString();
        String remark = remarkInput.getText().toString();

        if (StringUtils.isEmpty(receivername)) {
            toastError(StringIds.receiver_name_required);
            return;
        }

        if (StringUtils.isEmpty(cellphone)) {
            toastError(StringIds.cellphone_required);
            return;
        }

        if (StringUtils.isEmpty(address)) {
            toastError(StringIds.address_required);
            return;
        }

        // The values are cached before the region is joined on, so the address field can be
        // refilled later without the region; the region is cached separately by the area picker.
        EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_NAME", receivername);
        EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_CELL", cellphone);
        EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_ADDRESS", address);

        // For example, region "P/C/D" and address "12 Main St" give "P/C/D/12 Main St".
        address = region + "/" + address;

        if (paymentsLayout.getPayMethod() == "ALIPAY_APP" || paymentsLayout.getPayMethod() == "WECHAT_APP") {

        } else {
            toastError(StringIds.unsupported_pay_method);
            return;
        }

        showProgressDialog(StringIds.creating_order);
        // The third-to-last argument is true for points mode. The callback checks the numeric
        // message codes before ok, so the permission and parameter errors show their own toast
        // even when ok is set.
        PayManager.getInstance().createMallOrder(this, app.getUserInfo().getAccountId(), cartItem.getId(), !payByCash, cellphone, receivername, address, remark, paymentsLayout.getPayMethod(), (ok, order, message) -> {
            hideProgressDialog();
            if (message == 100003) {
                toastError(StringIds.no_permission);
            } else if (message == 100005) {
                toastError(StringIds.request_param_error);
            } else {
                if (ok) {
                    runOnSafeUiThread(() -> {
                        // Payment is started on the UI thread, and the order is kept in
                        // pendingOrder only once payment reports success.
                        PayManager.getInstance().payOrder(UnifyScoreMallCartActivity.this, order, new PayCallback() {
                            @Override
                            public void onSuccess(String payMethod, Map<String, Object> map) {
                                pendingOrder = order;
                                // Starts polling with 10 retries, so the order's final status
                                // comes from the server rather than from the payment callback.
                                queryOrder(order.getOrderId(), order.getAccountId(), 10);
                            }

                            @Override
                            public void onFailure(String payMethod, int errCode, String msg) {
                                // Only these error codes show a toast; every failure still cancels
                                // the order, and the result of the cancel is ignored.
                                if (errCode == 1 || errCode == 2 || errCode == 4) {
                                    toastError(StringIds.payment_failed);
                                }

                                PayManager.getInstance().cancelOrder(app, order.getOrderId(), app.getUserInfo().getAccountId(), (ok2, msg2) -> {
                                });

                                hideProgressDialog();
                            }
                        });
                    });
                } else {
                    toastError(StringIds.create_order_failed);
                }
            }
        });
    }

    /**
     * Preselects the cached province, city and county only when all three are present. A completed
     * pick caches the names and writes them into regionText joined by "/", the form that
     * submitOrder prefixes to the address.
     */
    private void showAreaPicker(View v) {
        String defaultProvince = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_PROVINCE", null);
        String defaultCity = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CITY", null);
        String defaultCounty = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_COUNTY", null);

        AreaPicker areaPicker = new AreaPicker(this);
        areaPicker.setLevel(0); // 设置显示级别
        if (StringUtils.isNotEmpty(defaultProvince, defaultCity, defaultCounty)) {
            areaPicker.setSelected(defaultProvince, defaultCity, defaultCounty);
        }

        // 设置选择完毕事件
        areaPicker.setOnAreaPickedListener((province, city, county) -> {
            EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_PROVINCE", province.getName());
            EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_CITY", city.getName());
            EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_COUNTY", county.getName());

            regionText.setText(province.getName() + "/" + city.getName() + "/" + county.getName());
        });

        // While the wheels move, the result view shows the three current names joined with no
        // separator.
        areaPicker.getPickerView().setOnLinkageSelectedListener((province, city, county) -> {
            areaPicker.getResultView().setText(String.format("%s%s%s", areaPicker.getProvinceAdapter().getItemText(province), areaPicker.getCityAdapter().getItemText(city), areaPicker.getCountyAdapter().getItemText(county)));
        });

        areaPicker.show();
    }

    /**
     * Draws the item's image, stock label, prices and pay note. Prices are in hundredths: a cash
     * price of 1999 shows as 19.99, and a points price of 250 becomes "2.5".
     */
    private void refreshCartView() {
        if (cartItem == null) {
            return;
        }

        if (StringUtils.isNotEmpty(cartItem.getImage())) {
            ImageLoader.load(cartItem.getImage(), productImage);
        } else {
            productImage.setImageResource(DrawableIds.goods_placeholder);
        }

        // A stock above 10 gets the high-level label; a stock of 10 or less gets the low-level
        // label in the warning color.
        if (cartItem.getStock() > 10) {
            levelBadge.setText(getString(StringIds.level_high));
            levelBadge.setTextColor(getResources().getColor(ColorIds.text_secondary));
        } else {
            levelBadge.setText(getString(StringIds.level_low));
            levelBadge.setTextColor(getResources().getColor(ColorIds.text_warning));
        }

        String pointsPriceText = "";
        // A missing or zero points price leaves the extra text empty, so the points line ends with
        // a bare " + ".
        if (cartItem.getPointsPrice() != null && cartItem.getPointsPrice() > 0) {
            pointsPriceText = getString(StringIds.points_price_format, "" + cartItem.getPointsPrice() / 100.0);
        }

        productName.setText(cartItem.getName());
        productDesc.setText(cartItem.getDescription());
        cashPrice.setText(getString(StringIds.cash_price_format, getString(StringIds.currency_symbol) + StringUtils.format("%.2f", cartItem.getCashPrice() / 100.0)));
        pointsPrice.setText(getString(StringIds.points_format, cartItem.getScore()) + " + " + pointsPriceText + " ");

        // The mode decides which price line is highlighted and which is struck through. Setting
        // the paint flags to 0 clears the strike from the earlier mode, because the same views are
        // redrawn on every mode change.
        if (payByCash) {
            pointsPrice.setTextColor(getResources().getColor(ColorIds.text_highlight));
            cashPrice.setTextColor(getResources().getColor(ColorIds.text_secondary));

            pointsPrice.getPaint().setFlags(0);
            cashPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            payNote.setText(getString(StringIds.pay_note_format, pointsPriceText + ","));
        } else {
            cashPrice.setTextColor(getResources().getColor(ColorIds.text_highlight));
            pointsPrice.setTextColor(getResources().getColor(ColorIds.text_secondary));

            cashPrice.getPaint().setFlags(0);
            pointsPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            payNote.setText(getString(StringIds.pay_note_format, ""));
        }
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activity_score_mall_cart);
        initToolbar();
        setTitle(StringIds.score_mall_cart_title);

        productImage = getView(ViewIds.image);
        productName = getView(ViewIds.goods_name);
        productDesc = getView(ViewIds.goods_description);
        levelBadge = getView(ViewIds.level);
        cashPrice = getView(ViewIds.cash_price);
        pointsPrice = getView(ViewIds.points_price);
        payModeGroup = getView(ViewIds.pay_mode_group);
        cashRadio = getView(ViewIds.pay_mode_cash);
        pointsRadio = getView(ViewIds.pay_mode_points);
        submitButton = getView(ViewIds.submit);
        payNote = getView(ViewIds.pay_note);
        nameInput = getView(ViewIds.receiver_name);
        cellInput = getView(ViewIds.cellphone);
        regionText = getView(ViewIds.region);
        addressInput = getView(ViewIds.address);
        remarkInput = getView(ViewIds.remark);
        paymentsLayout = getView(ViewIds.payments);

        // Listeners are set before the initial check, so checking the cash button below runs
        // onPayModeChanged; that call draws nothing yet, because cartItem is still null.
        payModeGroup.setOnCheckedChangeListener((group, checkedId) -> onPayModeChanged(group, checkedId));
        submitButton.setOnClickListener(v -> submitOrder(v));
        regionText.setOnClickListener(v -> showAreaPicker(v));

        payModeGroup.clearCheck();
        cashRadio.setChecked(true);

        // A missing extra gives -1, so any id that is not positive closes the screen before any
        // network call.
        long goodsId = getIntent().getLongExtra("KGI", -1);
        if (goodsId <= 0) {
            toastError(StringIds.invalid_goods);
            finish();
            return;
        }

        // A logged-in user is required here because submitOrder reads the account id from the user
        // info.
        UserInfo userInfo = getApp().getUserInfo();
        if (userInfo == null) {
            toastError(StringIds.login_required);
            finish();
            return;
        }

        String receiverName = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_NAME", null);
        if (StringUtils.isNotEmpty(receiverName)) {
            nameInput.setText(receiverName);
        }

        String cellPhone = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CELL", null);
        if (StringUtils.isNotEmpty(cellPhone)) {
            cellInput.setText(cellPhone);
        }

        String address = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_ADDRESS", null);
        if (StringUtils.isNotEmpty(address)) {
            addressInput.setText(address);
        }

        String defaultProvince = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_PROVINCE", null);
        String defaultCity = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CITY", null);
        String defaultCounty = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_COUNTY", null);

        // The region line is restored only when all three parts are cached, matching the condition
        // used to preselect the area picker.
        if (StringUtils.isNotEmpty(defaultProvince, defaultCity, defaultCounty)) {
            regionText.setText(defaultProvince + "/" + defaultCity + "/" + defaultCounty);
        }

        loadCart(goodsId);

        Analytics.getInstance().logEvent(app, "score_mall_cart");
    }
}
