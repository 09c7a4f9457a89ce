/*
 * Hands file saving to CosStorageHelper.uploadFile together with the app and the caller's
 * ResultCallback, so the outcome reaches the caller through the callback rather than a return
 * value.
 */
package app.presenter;

import app.core.App;

import upload.ResultCallback;

import app.contract.DownloadPresenter;

import app.media.CosStorageHelper;

import app.view.DownloadView;

import java.io.File;

public class DownloadPresenterImpl
        extends MediaPresenter
        implements DownloadPresenter {

    public DownloadPresenterImpl(App app, DownloadView view) {
        super(app, view);
    }

    @Override
    public void saveFile(File file, ResultCallback resultCallback) {
        CosStorageHelper.uploadFile(app, file, resultCallback);
    }
}
