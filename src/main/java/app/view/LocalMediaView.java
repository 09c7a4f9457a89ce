package app.view;

import app.transcode.TranscodeOptions;

import java.util.List;

/**
 * View of app.presenter.LocalMediaPresenterImpl: the stored records, probed.
 */
public interface LocalMediaView {

    void onRecordsLoaded(List<TranscodeOptions> records);

    void showProgressDialog();

    void hideProgressDialog();
}
