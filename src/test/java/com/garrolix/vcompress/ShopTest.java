/*
 * Drives the account center's screens under Robolectric against a stub server, checking both what
 * each screen shows and what the server ends up holding. Each test logs in through TestSupport and
 * builds CAccountCenterActivity. It then reaches a screen with tapMenu, which taps a menu entry
 * and returns the started intent, and open builds that activity from it. Server state is read back
 * with serverOrders and AccountManager refreshes, polled through waitFor because the app's network
 * calls answer asynchronously. The server lists orders newest first, so index 0 is the order just
 * made, and the orders screen's rows follow the same order.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.garrolix.libs.android.plugins.login.activity.UnifyAccountProfileActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreListActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreMallActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreMallCartActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyDonateActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyOrderActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpHelper;
import com.garrolix.vcompress.activity.CAccountCenterActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.account.model.MenuItem;
import app.core.ViewIds;
import app.login.AccountManager;
import app.media.LayoutAdapter;
import app.pay.PayManager;
import model.Order;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

import static com.garrolix.vcompress.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account center's screens: score mall and cart, donate, VIP, orders, score list, profile. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Asserting the intent's target before building catches a tap that started a different screen;
     * setup() drives the activity to a resumed, visible state, so its views exist and its first
     * loads have begun.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * RecyclerView creates and binds row views only during layout, which this host does not run by
     * itself; an exact 480 by 2000 pixel pass makes the rows around the scrolled position
     * available to findViewHolderForAdapterPosition.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Taps the account center's menu entry of a type; the screen it starts. */
    private static Intent tapMenu(CAccountCenterActivity center, int type) {
        RecyclerView list = center.findViewById(ViewIds.menuList);
        @SuppressWarnings("unchecked")
        List<MenuItem> items = ((LayoutAdapter<MenuItem>) list.getAdapter()).getItems();
        // The loop has no break, so if several entries share the type the last one is tapped; when
        // none matches, pos stays -1 and the assertion below fails with the type in its message.
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == type) {
                pos = i;
            }
        }
        assertTrue("menu entry " + type, pos >= 0);
        // Scrolling first and then laying out gets the target row bound even when it sits below
        // the first screenful.
        list.scrollToPosition(pos);
        layout(list);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Waits up to 5 seconds for the startActivity the click makes and returns that intent
        // without launching the screen.
        return TestSupport.nextStarted(center, 5000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static void redeem(CApp app, int score) {
        // The code is made unique from System.nanoTime, so repeated redemptions in one run, as in
        // the score list test, never reuse a code on the stub server.
        String code = "S" + Long.toHexString(System.nanoTime());
        StubServer.addRedeemCode(code, 0, score, 1);
        // A one-element array lets the callback lambda record the outcome, since lambdas may only
        // capture effectively final locals; the assertion fails unless the redemption reports done
        // within 10 seconds.
        boolean[] ok = new boolean[1];
        AccountManager.getInstance().redeemCode(app, code, (done, record, status) -> ok[0] = done);
        assertTrue(waitFor(() -> ok[0], 10000));
    }

    /** The account's orders as the server has them, newest first. */
    private static List<Order> serverOrders(CApp app) {
        List<List<Order>> got = new ArrayList<>();
        // The callback's list is recorded whatever its success flag, and only the first answer is
        // used.
        PayManager.getInstance().loadRecentOrders(app, 0, app.getUserInfo().getAccountId(), (ok, orders) -> got.add(orders));
        assertTrue(waitFor(() -> !got.isEmpty(), 10000));
        // Callers often call this inside waitFor, so each poll makes a fresh request and sees
        // orders the server has since made, paid or closed.
        return got.get(0);
    }

    /** The order rows of the orders screen, opened from the account center. */
    private static List<View> orderRows(CAccountCenterActivity center, int count) {
        UnifyOrderActivity orders = open(UnifyOrderActivity.class, tapMenu(center, 2));
        ListView list = orders.findViewById(ViewIds.listView);
        // The list carries header or footer views, so its adapter is a HeaderViewListAdapter; the
        // wrapped adapter's count and positions cover the orders alone.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(waitFor(() -> adapter.getCount() == count, 10000));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A null convert view makes the adapter inflate and bind a fresh row for each
            // position, so rows can be read without laying out the list.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** Waits until the app's server calls have answered (a screen's refresh could log in again after a logout). */
    private static void waitForServerCalls() {
        // Reaches through HttpHelper's static field named client to the OkHttpClient inside it;
        // its dispatcher counts in-flight calls, and zero means every request the app started has
        // answered.
        OkHttpClient client = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(HttpHelper.class, "client"), "client");
        assertTrue(waitFor(() -> client.dispatcher().runningCallsCount() == 0, 10000));
    }

    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The two casts cover the androidx and framework AlertDialog classes; both expose the
        // positive button the same way.
        assertTrue(dialog.isShowing());
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Idling the main looper runs what the click posted, such as the dialog's action, before
        // the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mallOrderNeedsEnoughPointsAndDonationIsListedToo() throws Exception {
        // The second argument is the starting balance checked later: 100, then 600 after redeeming
        // 500, then 100 again after the 500-point item.
        CApp app = TestSupport.loginWith("acct_mall", 100, 0);
        CAccountCenterActivity center = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        UnifyScoreMallActivity mall = open(UnifyScoreMallActivity.class, tapMenu(center, 10));
        RecyclerView goods = mall.findViewById(ViewIds.goodsRecycler);
        // The mall loads its goods from the server, so the count of 2 is awaited before laying out
        // the list and reading the first row.
        assertTrue(waitFor(() -> goods.getAdapter().getItemCount() == 2, 10000));
        layout(goods);
        View first = goods.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Phone stand", text(first, ViewIds.goodsNameText));
        assertEquals(mall.getString(R.string.scoreFormat, "500"), text(first, ViewIds.scoreText));
        first.performClick();
        // This cart intent is reused below to open the cart a second time, after the balance has
        // changed.
        Intent toCart = TestSupport.nextStarted(mall, 5000);
        assertEquals(11L, toCart.getLongExtra("KGI", 0));

        // cash, the default: a cash order is made; the pay stand-in can't pay, so it is cancelled
        UnifyScoreMallCartActivity cart = open(UnifyScoreMallCartActivity.class, toCart);
        assertTrue(waitFor(() -> "Phone stand".equals(text(cart, ViewIds.goods_name)), 10000));
        type(cart, ViewIds.receiver_name, "Ann Lee");
        type(cart, ViewIds.cellphone, "5550100");
        type(cart, ViewIds.address, "1 Main Street");
        type(cart, ViewIds.remark, "leave at the door");
        cart.findViewById(ViewIds.region).performClick();
        // The region is set only through the dialog the field opens; confirming it fills the field
        // with the slash-joined value checked next.
        confirmDialog();
        assertEquals("Beijing/Beijing/Dongcheng", text(cart, ViewIds.region));
        cart.findViewById(ViewIds.submit).performClick();
        assertTrue(waitFor(() -> cart.getString(R.string.payment_failed).equals(TestSupport.toastText()), 10000));
        // Polling lets the server finish closing the order; index 0 is the cash order, the only
        // one so far.
        assertTrue(waitFor(() -> "CLOSED".equals(serverOrders(app).get(0).getStatus()), 10000));
        assertEquals(990, (int) serverOrders(app).get(0).getFee());
        // the delivery details are kept, encrypted, for the next order
        assertEquals("5550100", EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CELL", null));
        // Every value of the preference file the encrypted store writes is checked, so the phone
        // number appears nowhere in it as plain text.
        for (Object stored : app.getSharedPreferences(app.getPackageName() + ".enc.dic", 0).getAll().values()) {
            assertFalse(String.valueOf(stored).contains("5550100"));
        }

        // points: 100 points for a 500-point item: the server refuses it (100003) and the user is told
        cart.findViewById(ViewIds.pay_mode_points).performClick();
        cart.findViewById(ViewIds.submit).performClick();
        assertTrue(waitFor(() -> cart.getString(R.string.no_permission).equals(TestSupport.toastText()), 10000));
        // The refused attempt leaves the server's order count at 1, so no order exists for it.
        assertEquals(1, serverOrders(app).size());

        // with enough points they pay for it at once, with no cash fee
        redeem(app, 500);
        // A fresh cart built from the same intent must start with the saved receiver and region
        // already filled in.
        UnifyScoreMallCartActivity again = open(UnifyScoreMallCartActivity.class, toCart);
        assertEquals("Ann Lee", text(again, ViewIds.receiver_name));
        assertEquals("Beijing/Beijing/Dongcheng", text(again, ViewIds.region));
        assertTrue(waitFor(() -> "Phone stand".equals(text(again, ViewIds.goods_name)), 10000));
        type(again, ViewIds.remark, "leave at the door");
        again.findViewById(ViewIds.pay_mode_points).performClick();
        again.findViewById(ViewIds.submit).performClick();
        // Two orders now: the refused attempt added none, so this points order is the second.
        assertTrue(waitFor(() -> serverOrders(app).size() == 2, 10000));
        assertEquals(0, (int) serverOrders(app).get(0).getFee());
        assertTrue(waitFor(() -> "PAYED".equals(serverOrders(app).get(0).getStatus()), 10000));
        boolean[] refreshed = new boolean[1];
        AccountManager.getInstance().refreshAccountInfo(app, (ok, user) -> refreshed[0] = true);
        assertTrue(waitFor(() -> refreshed[0], 10000));
        // 100 + 500 redeemed - 500 spent = 100; the refresh first brings the local user info up to
        // the server's balance.
        assertEquals(Integer.valueOf(100), app.getUserInfo().getScore());

        // the donate screen stays open for a logged-in user; the order is made and stays unpaid
        UnifyDonateActivity donate = open(UnifyDonateActivity.class, tapMenu(center, 3));
        assertFalse(donate.isFinishing());
        assertTrue(waitFor(() -> "6.00".equals(text(donate, ViewIds.amount)), 10000));
        // the second option has no discount: its full price
        ((ViewGroup) donate.findViewById(ViewIds.option_container)).getChildAt(2).performClick();
        assertEquals("20.00", text(donate, ViewIds.amount));
        donate.findViewById(ViewIds.submit).performClick();
        assertTrue(waitFor(() -> serverOrders(app).size() == 3, 10000));
        assertEquals(2000, (int) serverOrders(app).get(0).getFee());

        // Three rows, newest first: the donation, the points order and the closed cash order; the
        // refused attempt has no row.
        List<View> rows = orderRows(center, 3);
        assertEquals("A lunch", text(rows.get(0), ViewIds.textViewTitle));
        assertEquals(center.getString(R.string.statusWaitingPay), text(rows.get(0), ViewIds.textViewPayResult));
        assertEquals("Phone stand", text(rows.get(1), ViewIds.textViewTitle));
        assertEquals("leave at the door", text(rows.get(1), ViewIds.textViewNote));
        assertEquals(center.getString(R.string.statusPayed), text(rows.get(1), ViewIds.textViewPayResult));
        assertEquals(center.getString(R.string.statusClosed), text(rows.get(2), ViewIds.textViewPayResult));

        // a typed amount is sent to the cent
        type(donate, ViewIds.amount, "1.13");
        donate.findViewById(ViewIds.submit).performClick();
        assertTrue(waitFor(() -> serverOrders(app).size() == 4, 10000));
        // This is the fourth order, at index 0: 1.13 becomes 113 cents.
        assertEquals(113, (int) serverOrders(app).get(0).getFee());
    }

    @Test
    public void vipOrderStaysUnpaidUntilBillingReportsAPurchase() throws Exception {
        CApp app = TestSupport.app();
        TestSupport.login("acct_vip", "secret1");
        CAccountCenterActivity center = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        UnifyPayVipActivity vip = open(UnifyPayVipActivity.class, tapMenu(center, 1));
        ViewGroup plans = vip.findViewById(ViewIds.layoutPlans);
        // Plans are added as child views once loaded; four are awaited before reading the first
        // one.
        assertTrue(waitFor(() -> plans.getChildCount() == 4, 10000));
        assertEquals("VIP 1 month", text(plans.getChildAt(0), ViewIds.textViewGoodsName));
        PaymentsLayout payments = vip.findViewById(ViewIds.paymentsLayout);
        for (int row : new int[]{ViewIds.layout_alipay, ViewIds.layout_wechat, ViewIds.layout_google_play}) {
            assertEquals(View.VISIBLE, payments.findViewById(row).getVisibility());
        }
        payments.findViewById(ViewIds.layout_google_play).performClick();
        assertEquals("GOOGLE_PLAY", payments.getPayMethod());

        // Play answers unpaid: the order is made and waits, the user is not VIP
        vip.findViewById(ViewIds.buttonPay).performClick();
        // The first tap makes exactly one order, recorded with the chosen pay method.
        assertTrue(waitFor(() -> serverOrders(app).size() == 1, 10000));
        Order order = serverOrders(app).get(0);
        assertEquals("GOOGLE_PLAY", order.getPayMethod());
        assertEquals("WAITING_PAY", order.getStatus());
        boolean[] refreshed = new boolean[1];
        // refreshed takes the callback's ok flag, so the wait passes only on a successful refresh.
        AccountManager.getInstance().refreshAccountInfo(app, (ok, user) -> refreshed[0] = ok);
        assertTrue(waitFor(() -> refreshed[0], 10000));
        assertFalse(app.getUserInfo().isVip());

        // a purchase the store reports is sent to the server, which pays the order
        BillingClient.setTestPurchase("{\"purchaseToken\":\"token-1\",\"purchaseState\":0}", "signature");
        // The finally clears the test purchase even if the wait fails, so later taps and tests see
        // no reported purchase.
        try {
            vip.findViewById(ViewIds.buttonPay).performClick();
            // Waits up to 15 seconds for a showing androidx AlertDialog, the result shown once the
            // purchase has been sent and handled.
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 15000));
        } finally {
            BillingClient.setTestPurchase(null, null);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message must include R.string.vipDaysFormat formatted with 30.
        assertTrue(message.getText().toString().contains(vip.getString(R.string.vipDaysFormat, 30)));
        assertTrue(waitFor(() -> app.getUserInfo().isVip(), 10000));
        confirmDialog();
        assertTrue(vip.isFinishing());

        // Two rows: the order paid after the second tap, newest, then the first one, still
        // waiting.
        List<View> rows = orderRows(center, 2);
        assertEquals(center.getString(R.string.statusPayed), text(rows.get(0), ViewIds.textViewPayResult));
        assertEquals(center.getString(R.string.statusWaitingPay), text(rows.get(1), ViewIds.textViewPayResult));
    }

    @Test
    public void scoreListShowsRecordsPageByPage() throws Exception {
        CApp app = TestSupport.loginWith("acct_scores", 1, 0);
        // Twenty redemptions of 2 points each add twenty records after the account's starting one.
        for (int i = 0; i < 20; i++) {
            redeem(app, 2);
        }
        CAccountCenterActivity center = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        UnifyScoreListActivity scores = open(UnifyScoreListActivity.class, tapMenu(center, 9));
        ListView list = scores.findViewById(ViewIds.scoreList);
        // 20 records a page, an ad row after every sixth, and a row to load more
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 24, 10000));
        assertEquals("+2", text(list.getAdapter().getView(0, null, list), ViewIds.scoreText));
        // View type 2 marks the last row as the load-more row; the click below fetches the next
        // page.
        assertEquals(2, list.getAdapter().getItemViewType(23));
        list.performItemClick(list.getAdapter().getView(23, null, list), 23, 0);
        // After loading, 21 records plus the same 3 ad rows still make 24, and row 23 becomes a
        // record (type 0): the oldest, the starting point.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 24 && list.getAdapter().getItemViewType(23) == 0, 10000));
        assertEquals("+1", text(list.getAdapter().getView(23, null, list), ViewIds.scoreText));
    }

    @Test
    public void profileLogsOutAndDeletesTheAccount() throws Exception {
        CApp app = TestSupport.app();
        TestSupport.login("acct_profile", "secret1");
        long id = app.getUserInfo().getAccountId();
        // Keeping the controller allows pausing and resuming the center later, which makes it
        // reload the user shown on its card.
        ActivityController<CAccountCenterActivity> centerCtl = Robolectric.buildActivity(CAccountCenterActivity.class).setup();
        CAccountCenterActivity center = centerCtl.get();
        center.findViewById(ViewIds.avatar).performClick();
        // While logged in, tapping the avatar starts the profile screen.
        UnifyAccountProfileActivity profile = open(UnifyAccountProfileActivity.class, TestSupport.nextStarted(center, 5000));
        assertEquals("acct_profile", text(profile, ViewIds.userNameText));
        assertEquals("" + id, text(profile, ViewIds.userIdText));
        waitForServerCalls();
        profile.findViewById(ViewIds.logoutButton).performClick();
        confirmDialog();
        // Confirming the logout finishes the profile and clears the login at once, with no wait.
        assertTrue(profile.isFinishing());
        assertTrue(app.isNotLoggedIn());
        // back on the center, logged out: the card offers login, and so do the card and donate entry
        centerCtl.pause().resume();
        TextView name = center.findViewById(ViewIds.userName);
        assertTrue(waitFor(() -> name.getVisibility() == View.GONE, 10000));
        assertEquals(View.VISIBLE, center.findViewById(ViewIds.loginButton).getVisibility());
        center.findViewById(ViewIds.avatar).performClick();
        // Logged out, both the avatar and menu entry 3 start the login screen.
        assertEquals(UnifyLoginActivity.class.getName(), TestSupport.nextStarted(center, 5000).getComponent().getClassName());
        assertEquals(UnifyLoginActivity.class.getName(), tapMenu(center, 3).getComponent().getClassName());

        TestSupport.login("acct_profile", "secret1");
        // The same name and password bring back the same account id.
        assertEquals(id, (long) app.getUserInfo().getAccountId());
        // logged in again, the card shows the name again
        centerCtl.pause().resume();
        assertTrue(waitFor(() -> name.getVisibility() == View.VISIBLE && "acct_profile".equals(name.getText().toString()), 10000));
        assertEquals(View.GONE, center.findViewById(ViewIds.loginButton).getVisibility());
        // Built without an intent, this profile screen shows the account now logged in.
        profile = Robolectric.buildActivity(UnifyAccountProfileActivity.class).setup().get();
        profile.findViewById(ViewIds.unregisterButton).performClick();
        confirmDialog();
        UnifyAccountProfileActivity deleting = profile;
        // Deleting the account waits on the server, so finishing is awaited up to 10 seconds
        // before reading the toast.
        assertTrue(waitFor(deleting::isFinishing, 10000));
        assertEquals(profile.getString(R.string.unregisterSuccess), TestSupport.toastText());
        assertTrue(app.isNotLoggedIn());
        // the name is free again: logging in with it makes a new account
        TestSupport.login("acct_profile", "secret1");
        // A different id shows the deleted account's name was taken by a new account.
        assertTrue(app.getUserInfo().getAccountId() != id);
    }
}
