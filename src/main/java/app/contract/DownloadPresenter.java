package app.contract;

import contract.FlipController;

import java.io.File;

import upload.ResultCallback;

/**
 * Presenter of DownloadPresenterImpl: keeps a local file in the user's cloud storage.
 */
public interface DownloadPresenter extends FlipController {

    void saveFile(File file, ResultCallback callback);
}
