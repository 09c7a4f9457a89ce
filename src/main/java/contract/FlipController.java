package contract;

import records.ExportRecord;

import java.util.List;

/**
 * Presenter side of the media screens (implemented by app.presenter.MediaPresenter).
 */
public interface FlipController {

    void loadFileInfo(String path);

    void importFiles(List<String> filePaths);

    void loadFormats();

    void saveResult(ExportRecord exportRecord);
}
