package callbacks;

/**
 * What a screen offers its presenters and helpers for feedback: alerts, a progress dialog and
 * toasts.
 */
public interface ToastCapable {
    void alert(String title, String msg, String ok);

    void hideProgressDialog();

    void showProgressDialog();

    void showProgressDialog(int stringId);

    void toast(int stringId);

    void toastSuccess(int stringId);
}
