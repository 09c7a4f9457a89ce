/*
 * Robolectric tests drive the real login, account-center and main screens against a stub server,
 * waiting on asynchronous results with TestSupport.waitFor and reading the latest toast or dialog.
 * fill and tapLogin split the captcha login in two: first request a captcha and wait until the
 * server holds one for the loopback address and the image view shows a new drawable, then type
 * that captcha and tap login. Each test sets up its account through TestSupport and checks points,
 * VIP state, the saved token and error messages both on screen and in CApp's user info.
 */
package com.garrolix.vcompress;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.vcompress.activity.CAccountCenterActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CWelcomeActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.account.model.UserInfo;
import app.dialogs.InputDialog;
import app.resources.ResId;
import app.core.ViewIds;
import app.login.AccountManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login through the login screen, daily sign-in, points and the saved login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Fills the login form and fetches a captcha, waiting for its image. */
    private static void fill(UnifyLoginActivity login, String account, String password) {
        // The image view is looked up before the fields are filled so the drawable shown before
        // the captcha request can be compared afterwards.
        ImageView image = login.findViewById(ViewIds.captchaImage);
        // Keeping the old drawable lets the wait below tell a freshly loaded captcha from one left
        // by an earlier request; the comparison is by reference.
        Drawable before = image.getDrawable();
        ((EditText) login.findViewById(ViewIds.accountInput)).setText(account);
        ((EditText) login.findViewById(ViewIds.passwordInput)).setText(password);
        // The captcha the server issues here is the one tapLogin later reads back through
        // StubServer.captchaFor for the loopback address.
        login.findViewById(ViewIds.captchaButton).performClick();
        // Both conditions are needed: the server must hold a captcha and the image must have been
        // replaced, otherwise typing the code could race the request; after 10 seconds the
        // assertion fails the test.
        assertTrue(TestSupport.waitFor(() -> StubServer.captchaFor("127.0.0.1") != null
                && image.getDrawable() != null && image.getDrawable() != before, 10000));
    }

    /** Types the captcha (null: the one the server issued) and taps login. */
    private static void tapLogin(UnifyLoginActivity login, String captcha) {
        ((EditText) login.findViewById(ViewIds.captchaInput)).setText(captcha != null ? captcha : StubServer.captchaFor("127.0.0.1"));
        // The login runs asynchronously, so callers wait on isFinishing or on a toast to see the
        // outcome.
        login.findViewById(ViewIds.loginButton).performClick();
    }

    /**
     * A bitmap 200 pixels wide counts as the server's picture; any other drawable type or width,
     * including none, counts as not shown.
     */
    private static boolean showsServerAvatar(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 200;
    }

    private static TextView dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog exists or the latest one is dismissed, so polling with
        // waitFor keeps retrying until a showing dialog with the standard message view appears.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
    }

    /**
     * Follows a logged-out user from a tool tap through login, back to main, then into the account
     * center for the daily sign-in.
     */
    @Test
    public void toolTapLogsInBackToMainThenSignInGivesPoints() throws Exception {
        CApp app = TestSupport.app();
        ActivityController<CMainActivity> mainCtl = Robolectric.buildActivity(CMainActivity.class).setup();
        CMainActivity main = mainCtl.get();
        ImageView card = main.findViewById(R.id.iv_account_avatar);
        assertFalse(showsServerAvatar(card));
        GridView grid = main.findViewById(R.id.gv_menus);
        // The compression tool's position is found by its title, so the test does not depend on
        // the grid order.
        int compress = StartTest.toolTitles(main).indexOf(main.getString(R.string.wjys));
        grid.performItemClick(grid.getAdapter().getView(compress, null, grid), compress, 0);
        Intent next = TestSupport.nextStarted(main, 5000);
        assertEquals(UnifyLoginActivity.class.getName(), next.getComponent().getClassName());
        // Main is paused while the login screen is on top and resumed after it finishes, following
        // the normal lifecycle, and the account card is checked only after the resume.
        mainCtl.pause();

        UnifyLoginActivity login = Robolectric.buildActivity(UnifyLoginActivity.class, next).setup().get();
        fill(login, "acct_flow", "secret1");
        tapLogin(login, null);
        // A successful login finishes the login screen; the failures in
        // wrongCaptchaOrPasswordIsRefusedWithItsMessage keep it open.
        assertTrue(TestSupport.waitFor(login::isFinishing, 10000));
        assertEquals(login.getString(R.string.loginSuccess), TestSupport.toastText());
        UserInfo user = app.getUserInfo();
        assertEquals("acct_flow", user.getName());
        // A new account starts with 0 points, which the sign-in below raises to 10.
        assertEquals(Integer.valueOf(0), user.getScore());

        mainCtl.resume();
        assertTrue("the account card shows the user's picture", TestSupport.waitFor(() -> showsServerAvatar(card), 10000));
        main.findViewById(R.id.cl_account_center).performClick();
        Intent center = TestSupport.nextStarted(main, 5000);
        assertEquals(CAccountCenterActivity.class.getName(), center.getComponent().getClassName());

        CAccountCenterActivity account = Robolectric.buildActivity(CAccountCenterActivity.class, center).setup().get();
        TextView name = account.findViewById(ViewIds.userName);
        TextView score = account.findViewById(ViewIds.score);
        assertTrue(TestSupport.waitFor(() -> "0".equals(score.getText().toString()), 10000));
        assertEquals("acct_flow", name.getText().toString());
        TextView button = account.findViewById(ViewIds.rewardButton);
        // Before sign-in the reward button carries the sign-in label; the last assertion checks it
        // changes afterwards.
        assertEquals(account.getString(R.string.strResLowerE1), button.getText().toString());
        button.performClick();
        // The shown score goes from "0" to "10", and the same 10 must also reach CApp's user info.
        assertTrue(TestSupport.waitFor(() -> "10".equals(score.getText().toString()), 10000));
        assertEquals(account.getString(R.string.strResLowerA1), TestSupport.toastText());
        assertEquals(Integer.valueOf(10), app.getUserInfo().getScore());
        assertTrue(app.getUserInfo().isSignedIn());
        // signed in, the button offers the reward ad instead
        assertEquals(account.getString(R.string.strResP0), button.getText().toString());
    }

    /**
     * A sign-in done through AccountManager directly leaves the shown account unchanged, so the
     * button still offers a second sign-in that must be refused.
     */
    @Test
    public void secondSignInTheSameDayIsRefusedAndShown() throws Exception {
        CApp app = TestSupport.app();
        TestSupport.login("acct_twice", "secret1");
        CAccountCenterActivity account = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        TextView score = account.findViewById(ViewIds.score);
        assertTrue(TestSupport.waitFor(() -> "0".equals(score.getText().toString()), 10000));

        // signed in elsewhere (the app's own call, which leaves the shown account as it was)
        Object[] first = new Object[2];
        // The callback's results go into an array because a lambda can only capture effectively
        // final locals; first[0] stays null until the callback runs and serves as the completion
        // flag.
        AccountManager.getInstance().signIn(app, (ok, code) -> {
            first[0] = ok;
            first[1] = code;
        });
        assertTrue(TestSupport.waitFor(() -> first[0] != null, 10000));
        assertEquals(true, first[0]);
        // CApp's user info still says not signed in, which is why the button below tries again.
        assertFalse(app.getUserInfo().isSignedIn());

        account.findViewById(ViewIds.rewardButton).performClick();
        assertTrue(TestSupport.waitFor(() -> dialogMessage() != null, 10000));
        // The refusal arrives as a dialog whose message is checked before its positive button is
        // tapped.
        assertEquals(account.getString(R.string.strResJ0), dialogMessage().getText().toString());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog is confirmed, the shown score and the user info catch up with the
        // sign-in already done: 10 points and signed in.
        assertTrue(TestSupport.waitFor(() -> "10".equals(score.getText().toString()), 10000));
        assertTrue(app.getUserInfo().isSignedIn());
    }

    /** Redeems a code through the account center's dialog; the result dialog's message. */
    private static String redeem(CAccountCenterActivity account, String code) {
        // The latest dialog is cast to InputDialog, so no other dialog may open between this call
        // and the cast.
        account.showFeedbackDialog();
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        input.getInputField().setText(code);
        input.findViewById(ResId.confirm).performClick();
        // The result comes in a second dialog; dismissing it before returning keeps dialogMessage
        // from finding this one again on the next redeem.
        assertTrue(TestSupport.waitFor(() -> dialogMessage() != null, 10000));
        String message = dialogMessage().getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /**
     * A registered code is accepted once: its message lists the values 3 and 5, the score becomes
     * 5 and the account turns VIP; a repeat and an unknown code are both refused.
     */
    @Test
    public void redeemCodeGivesPointsAndVipOnce() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.app();
        TestSupport.login("acct_redeem", "secret1");
        // Checked before redeeming so the later true result shows the code granted the feature.
        assertFalse(main.hasFeatureAuth("remove_watermark_vip"));
        CAccountCenterActivity account = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        TextView score = account.findViewById(ViewIds.score);
        assertTrue(TestSupport.waitFor(() -> "0".equals(score.getText().toString()), 10000));
        StubServer.addRedeemCode("R3V5", 3, 5, 1);
        assertEquals(account.getString(R.string.strResLowerQ0) + "\n" + account.getString(R.string.strResA0, 3)
                + "\n" + account.getString(R.string.strResLowerZ0, 5), redeem(account, "R3V5"));
        assertTrue(TestSupport.waitFor(() -> "5".equals(score.getText().toString()), 10000));
        assertTrue(app.getUserInfo().isVip());
        assertTrue(main.hasFeatureAuth("remove_watermark_vip"));
        // A second use returns the server's own text unchanged, while an unknown code gets a local
        // message; the final score check shows neither added points.
        assertEquals("You have already used this code", redeem(account, "R3V5"));
        assertEquals(account.getString(R.string.strResJ1), redeem(account, "NO-SUCH-CODE"));
        assertEquals(Integer.valueOf(5), app.getUserInfo().getScore());
    }

    @Test
    public void thirdPartyLoginEndsInItsSignInScreenOrItsError() throws Exception {
        TestSupport.app();
        UnifyLoginActivity login = Robolectric.buildActivity(UnifyLoginActivity.class).setup().get();
        // The order matters: the first two buttons are expected to fail, the last two to open
        // their SDK's sign-in screen.
        int[] buttons = {ViewIds.weixinLoginButton, ViewIds.qqLoginButton, ViewIds.googleLoginButton, ViewIds.facebookLoginButton};
        for (int id : buttons) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // WeChat and QQ can't be reached: their error is shown and the progress dialog closes
        for (int k = 0; k < 2; k++) {
            login.findViewById(buttons[k]).performClick();
            // The toast starts with the failure text formatted with a line break; the error detail
            // after it is not checked.
            assertTrue(TestSupport.toastText().startsWith(login.getString(R.string.loginFailedReason, "\r\n")));
            // The progress dialog must already be closed when the click returns.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Google and Facebook start their SDK's own sign-in screen
        String[] screens = {"com.google.android.gms.auth.api.signin.internal.SignInHubActivity", "com.facebook.FacebookActivity"};
        for (int k = 0; k < 2; k++) {
            login.findViewById(buttons[k + 2]).performClick();
            // These screens are started for a result, so they are read from the shadow's
            // started-for-result queue instead of with nextStarted.
            Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
            assertEquals(screens[k], started.getComponent().getClassName());
        }
    }

    @Test
    public void wrongCaptchaOrPasswordIsRefusedWithItsMessage() throws Exception {
        CApp app = TestSupport.app();
        TestSupport.login("acct_wrong", "secret1");
        // Logging out after the helper login keeps the account on the stub server but clears the
        // app, so the login below runs against an existing account with a known password.
        AccountManager.getInstance().logout(app);
        assertTrue(app.isNotLoggedIn());

        UnifyLoginActivity login = Robolectric.buildActivity(UnifyLoginActivity.class).setup().get();
        fill(login, "acct_wrong", "secret1");
        // Saved to detect that a failed login replaces the captcha image.
        Drawable first = ((ImageView) login.findViewById(ViewIds.captchaImage)).getDrawable();
        // A fixed code other than the issued one, so the server answers with its captcha error.
        tapLogin(login, "0000");
        assertTrue(TestSupport.waitFor(() -> TestSupport.toastText() != null
                && TestSupport.toastText().contains("captcha wrong"), 10000));
        // The server's reason is appended after a colon inside the failure text.
        assertEquals(login.getString(R.string.loginFailedReason, ": captcha wrong"), TestSupport.toastText());
        // a new captcha is shown and the typed one cleared
        assertTrue(TestSupport.waitFor(() -> ((ImageView) login.findViewById(ViewIds.captchaImage)).getDrawable() != first
                && StubServer.captchaFor("127.0.0.1") != null, 10000));
        ((EditText) login.findViewById(ViewIds.passwordInput)).setText("secret2");
        // After a failure the typed captcha is cleared, and the screen stays open with no user
        // stored.
        assertEquals("", ((EditText) login.findViewById(ViewIds.captchaInput)).getText().toString());
        assertFalse(login.isFinishing());
        assertTrue(app.isNotLoggedIn());

        Drawable second = ((ImageView) login.findViewById(ViewIds.captchaImage)).getDrawable();
        tapLogin(login, null);
        // The right captcha with the wrong password secret2 gives the password error; again the
        // screen stays and no user is stored.
        assertTrue(TestSupport.waitFor(() -> TestSupport.toastText().contains("password wrong"), 10000));
        assertFalse(login.isFinishing());
        assertTrue(app.isNotLoggedIn());

        // A new captcha must be loaded before the next tapLogin, which reads the current one from
        // the server.
        assertTrue(TestSupport.waitFor(() -> ((ImageView) login.findViewById(ViewIds.captchaImage)).getDrawable() != second
                && StubServer.captchaFor("127.0.0.1") != null, 10000));
        ((EditText) login.findViewById(ViewIds.passwordInput)).setText("secret1");
        tapLogin(login, null);
        assertTrue(TestSupport.waitFor(login::isFinishing, 10000));
        assertEquals("acct_wrong", app.getUserInfo().getName());
    }

    @Test
    public void featureScoreIsDeductedOnlyWhenEnough() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.app();
        TestSupport.login("acct_score", "secret1");
        // The cost comes from the app config; the test only needs it to be positive.
        int cost = app.getConfig().getIntValue("compression_score");
        assertTrue(cost > 0);
        // A fresh account has 0 points, below any positive cost.
        assertTrue(main.scoreNotEnough("compression_score"));

        Object[] result = new Object[2];
        main.asyncDeductFeatureScore("compression_score", "compress", false, (ok, code) -> {
            result[0] = ok;
            result[1] = code;
        });
        assertTrue(TestSupport.waitFor(() -> result[0] != null, 10000));
        assertEquals(false, result[0]);
        // The refusal reports false together with a code, and no deduction is made.
        assertEquals(100003, result[1]);

        // Logs in again with cost + 1 points so one deduction leaves exactly 1, e.g. a cost of 5
        // gives 6 then 1, which is below the cost again.
        TestSupport.loginWith("acct_score", cost + 1, 0);
        assertFalse(main.scoreNotEnough("compression_score"));
        result[0] = null;
        main.asyncDeductFeatureScore("compression_score", "compress", false, (ok, code) -> {
            result[0] = ok;
            result[1] = code;
        });
        assertTrue(TestSupport.waitFor(() -> result[0] != null, 10000));
        assertEquals(true, result[0]);
        // the account is refreshed after the deduction
        assertTrue(TestSupport.waitFor(() -> app.getUserInfo().getScore() == 1, 10000));
        assertTrue(main.scoreNotEnough("compression_score"));
    }

    @Test
    public void savedTokenRestoresTheLoginOnTheNextStart() throws Exception {
        CApp app = TestSupport.app();
        TestSupport.login("acct_token", "secret1");
        UserInfo user = app.getUserInfo();
        AccountManager accounts = AccountManager.getInstance();
        // The token and account id read back through AccountManager must match those of the
        // logged-in user.
        assertEquals(user.getToken(), accounts.getUserToken(app));
        assertEquals(user.getAccountId(), accounts.getAccountId(app));
        // No value stored under the ".enc.dic" preferences may contain the token as plain text.
        for (Object stored : app.getSharedPreferences(app.getPackageName() + ".enc.dic", 0).getAll().values()) {
            assertFalse(String.valueOf(stored).contains(user.getToken()));
        }

        // a new start: nothing in memory, the saved token logs in again
        app.setSplashAd(null);
        // Clearing the splash ad and the initialized flag lets the welcome screen run its start-up
        // again with nothing held in memory.
        app.setInitialized(false);
        CWelcomeActivity welcome = Robolectric.buildActivity(CWelcomeActivity.class).setup().get();
        // The welcome screen starting its next activity marks the end of start-up; the wait allows
        // 20 seconds.
        assertNotNull(TestSupport.nextStarted(welcome, 20000));
        assertEquals(user.getAccountId(), app.getUserInfo().getAccountId());
        assertEquals("acct_token", app.getUserInfo().getName());

        // a token the server does not know: the start goes on, logged out
        accounts.saveUserToken(app, "0123456789abcdef");
        // An unknown token is saved as is; the start-up below still completes but leaves the app
        // logged out.
        assertEquals("0123456789abcdef", accounts.getUserToken(app));
        app.setSplashAd(null);
        app.setInitialized(false);
        welcome = Robolectric.buildActivity(CWelcomeActivity.class).setup().get();
        assertNotNull(TestSupport.nextStarted(welcome, 20000));
        assertTrue(app.isNotLoggedIn());

        // after logout nothing is saved
        accounts.logout(app);
        // After logout the saved token reads as an empty string, not null.
        assertEquals("", accounts.getUserToken(app));
    }
}
