package views;

import model.TemplateItem;

import java.util.List;

import ui.FilePickCallback;

/**
 * View of ExtraPresenterImpl: also receives the stored watermark templates.
 */
public interface ExtraView extends FilePickCallback {

    void onTemplatesLoaded(List<TemplateItem> items);
}
