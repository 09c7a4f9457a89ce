package app.presenter;

import app.core.App;

import contract.PreviewController;

import views.MediaView;

/**
 * Adds nothing to MediaPresenter; it connects MediaView to PreviewController.
 */
public class PreviewPresenter extends MediaPresenter implements PreviewController {
    public PreviewPresenter(App app, MediaView view) {
        super(app, view);
    }
}
