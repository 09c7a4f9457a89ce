package presenter;

/**
 * Launch steps: start checks what launch needs, loadChannel loads the channel's settings, cancel
 * goes on after the user declines an update.
 */
public interface LaunchPresenter {
    void start();

    void cancel();

    void loadChannel(int channelId);
}
