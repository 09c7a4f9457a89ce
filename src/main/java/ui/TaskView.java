package ui;

import callbacks.MediaCallback;

import model.TemplateItem;

import java.util.List;

/**
 * View of app.presenter.TaskPresenter: the stored watermark templates.
 */
public interface TaskView extends MediaCallback {

    void onTemplatesLoaded(List<TemplateItem> items);

    void toastSuccess(int stringId);
}
