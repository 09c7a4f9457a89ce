/*
 * Loads watermark templates away from the caller's thread: loadTemplates schedules queryTemplates
 * through ThreadUtils.runInBackground, and queryTemplates reads every row via WatermarkDao and
 * passes the list to the view.
 */
package app.presenter;

import app.core.App;
import app.store.WatermarkDao;

import app.contract.ExtraPresenter;

import com.garrolix.vcompress.CApp;

import model.TemplateItem;

import java.util.List;

import utils.ThreadUtils;

import views.ExtraView;

public class ExtraPresenterImpl
        extends ToolPresenter
        implements ExtraPresenter {

    private ExtraView view9;

    public ExtraPresenterImpl(App app, ExtraView view) {
        super(app, view);
        this.view9 = view;
    }

    private void queryTemplates() {
        // The cast requires app to be a CApp; any other App subclass fails here with a
        // ClassCastException.
        WatermarkDao dao = new WatermarkDao(((CApp) app).getDatabase());
        List<TemplateItem> items = dao.queryAll();
        view9.onTemplatesLoaded(items);
    }

    @Override
    public void loadTemplates() {
        ThreadUtils.runInBackground(this::queryTemplates);
    }
}
