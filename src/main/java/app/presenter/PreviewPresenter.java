package app.presenter;

import app.core.App;

import contract.PreviewController;

import ui.PreviewView;

/**
 * Adds nothing to MediaPresenter; it connects PreviewView to PreviewController.
 */
public class PreviewPresenter extends MediaPresenter implements PreviewController {
    public PreviewPresenter(App app, PreviewView view) {
        super(app, view);
    }
}
