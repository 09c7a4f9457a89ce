package contract;

import model.TemplateItem;

/**
 * Presenter of the watermark template list (implemented by app.presenter.TaskPresenter).
 */
public interface TaskController {

    void loadTemplates();

    void deleteTask(TemplateItem item);

    void saveTask(TemplateItem item);

    void runTask(String config, int action);
}
