package app.callback;

/**
 * The login presenter: each method turns one provider's authorization into a server login.
 */
public interface ResultNotifier {
    void loginWithWeChat(String code);

    void loginWithFacebook(String uid, String name, String avatar, String gender, String token);

    void loginWithPassword(String account, String password, String captcha);

    void loginWithGoogle(String uid, String name, String avatar, String idToken, String authCode);

    void loginWithQQ(String code);
}
