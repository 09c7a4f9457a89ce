package app.callback;

/**
 * The listener CApp holds for app-wide task events (CApp.setAppCallback); no event is defined
 * yet, so it has no members.
 */
public interface AppCallback {
}
