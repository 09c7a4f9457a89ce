/*
 * Connects a FilePickCallback view to the ConcatPresenter contract, taking all loading and saving
 * behaviour from MediaPresenter.
 */
package app.presenter;

import app.core.App;

import contract.ConcatPresenter;

import ui.FilePickCallback;

public class ToolPresenter extends MediaPresenter implements ConcatPresenter {
    private FilePickCallback view2;

    public ToolPresenter(App app, FilePickCallback view2) {
        super(app, view2);
        this.view2 = view2;
    }
}
