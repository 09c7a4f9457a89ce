/*
 * Manages stored task templates through WatermarkDao: it lists, saves and deletes TemplateItem
 * rows and turns a config string into a new convert or compress task. Each public call shows a
 * progress dialog and moves the work to a background task, whose step hides the dialog. After each
 * change that step calls loadTemplates, so the view receives a fresh list.
 */
package app.presenter;

import app.core.App;
import app.store.WatermarkDao;
import app.watermark.FontPickerDialog;

import model.TemplateItem;

import com.garrolix.media.FontInfo;
import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.kit.R;

import contract.TaskController;

import ui.TaskView;

import java.util.List;

import utils.ThreadUtils;

public class TaskPresenter extends MediaPresenter implements TaskController {
    private TaskView view3;

    public TaskPresenter(App app, TaskView view3) {
        super(app, view3);
        this.view3 = view3;
    }

    /**
     * Type 2 marks a compress task and submitConvert uses 1; both take the font path from the
     * current FontPickerDialog choice when one is set, then go through saveTask.
     */
    private void submitCompress(String config) {
        TemplateItem exportRecord = TemplateItem.parse(config);
        exportRecord.setType(2);
        FontInfo activeFont = FontPickerDialog.loadFontInfo(app);
        if (activeFont != null) {
            exportRecord.setFontPath(activeFont.getFilePath());
        }
        saveTask(exportRecord);
    }

    private void submitConvert(String config) {
        TemplateItem exportRecord = TemplateItem.parse(config);
        exportRecord.setType(1);
        FontInfo activeFont = FontPickerDialog.loadFontInfo(app);
        if (activeFont != null) {
            exportRecord.setFontPath(activeFont.getFilePath());
        }
        saveTask(exportRecord);
    }

    private WatermarkDao newTaskDao() {
        return new WatermarkDao(((CApp) app).getDatabase());
    }

    /**
     * Action 1 builds a convert task and 2 a compress task; any other value saves nothing but
     * still reloads the list and hides the dialog.
     */
    private void dispatchTask(int action, String config) {
        switch (action) {
            case 1:
                this.submitConvert(config);
                break;
            case 2:
                this.submitCompress(config);
                break;
        }
        loadTemplates();
        view3.hideProgressDialog();
    }

    private void deleteStoredTask(TemplateItem item) {
        WatermarkDao dao = newTaskDao();
        dao.delete(item.getId());
        this.view3.hideProgressDialog();
        this.view3.toastSuccess(R.string.mbsccg);
        this.loadTemplates();
    }

    private void loadDetail() {
        WatermarkDao dao = newTaskDao();
        List<TemplateItem> items = dao.queryAll();
        view3.onTemplatesLoaded(items);
        view3.hideProgressDialog();
    }

    /**
     * Stamps the update time before storing; a null id means the item was never stored, so it is
     * inserted, otherwise the existing row is updated.
     */
    private void persistTask(TemplateItem item) {
        item.setUpdated(System.currentTimeMillis());
        WatermarkDao dao = newTaskDao();
        if (item.getId() == null) {
            dao.insert(item);
        } else {
            dao.update(item);
        }
        view3.hideProgressDialog();
        view3.toastSuccess(R.string.bccg);
        loadTemplates();
    }

    /**
     * Reloads the stored task list.
     */
    @Override
    public void loadTemplates() {
        view3.showProgressDialog();
        ThreadUtils.runInBackground(this::loadDetail);
    }

    @Override
    public void deleteTask(TemplateItem item) {
        // A null item deletes nothing and only reloads the list.
        if (item == null) {
            loadTemplates();
        } else {
            view3.showProgressDialog();
            ThreadUtils.runInBackground(() -> {
                deleteStoredTask(item);
            });
        }
    }

    @Override
    public void saveTask(TemplateItem item) {
        view3.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            persistTask(item);
        });
    }

    @Override
    public void runTask(String config, int action) {
        view3.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            dispatchTask(action, config);
        });
    }
}
