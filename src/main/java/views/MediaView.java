package views;

import ui.FilePickCallback;

/**
 * View of PreviewPresenter.
 */
public interface MediaView extends FilePickCallback {
}
