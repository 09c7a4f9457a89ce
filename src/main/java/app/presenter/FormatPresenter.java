/*
 * Connects the format view to the FormatDao and FormatItemDao tables: it lists container format
 * names, their video, audio and extra codec items, and saved templates, and saves or deletes
 * templates. Most public calls hand the query to a background task that then reports straight to
 * the view. deleteTemplate and saveTemplate show a progress dialog first, and the matching private
 * step hides it and asks the view to refresh templates.
 */
package app.presenter;

import app.store.FormatDao;
import app.store.FormatItemDao;

import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.entity.FormatItem;
import com.garrolix.vcompress.kit.R;

import contract.FormatController;

import ui.FormatView;

import java.util.List;

import app.net.RequestBuilder;

import utils.ThreadUtils;

public class FormatPresenter extends RequestBuilder implements FormatController {

    private FormatView view;
    private FormatDao formatDao = null;
    private FormatItemDao formatItemDao = null;

    public FormatPresenter(CApp app, FormatView view) {
        super(app, view);
        this.view = view;
        this.formatDao = new FormatDao(app.getDatabase());
        this.formatItemDao = new FormatItemDao(app.getDatabase());
    }

    /**
     * Only user-made templates that already have a stored id above 0 are deleted; null, preset or
     * unsaved ones are skipped, yet the view is still refreshed and the dialog opened by
     * deleteTemplate is closed in each of these cases.
     */
    private void removeFormat(Format f) {
        if (f != null) {
            if (!f.isPreset()) {
                if (f.getId() > 0) {
                    this.formatDao.delete(f);
                    this.view.toast(R.string.mbsccg);
                }
            }
        }
        this.view.onTemplatesChanged();
        this.view.hideProgressDialog();
    }

    private void queryFormatNames() {
        List<String> lst = this.formatDao.queryNames();
        this.view.onFormatsLoaded(lst);
    }

    /**
     * Item type 1 is the video query (CApp stores vcodecs as 1); loadAudioCodecs uses 2.
     */
    private void queryVideoItems(String format) {
        List<FormatItem> lst = this.formatItemDao.queryByFormat(format, 1);
        this.view.onVideoCodecsLoaded(lst);
    }

    private void queryAudioItems(String format) {
        List<FormatItem> lst = this.formatItemDao.queryByFormat(format, 2);
        this.view.onAudioCodecsLoaded(lst);
    }

    /**
     * An id of 0 or below marks a template not yet stored, so it is inserted, while a positive id
     * is updated; a null template only produces an error toast.
     */
    private void persistFormat(Format f) {
        if (f == null) {
            this.view.toast(R.string.lib_common_cscw);
        } else if (f.getId() <= 0) {
            this.formatDao.insert(f);
            this.view.toast(R.string.pzbccg);
        } else {
            this.formatDao.update(f);
            this.view.toast(R.string.pzbccg);
        }
        this.view.hideProgressDialog();
        this.view.onTemplatesChanged();
    }

    @Override
    public void deleteTemplate(Format f) {
        this.view.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            removeFormat(f);
        });
    }

    /**
     * Unlike deleteTemplate and saveTemplate, no progress dialog is shown for codec or format
     * loads.
     */
    @Override
    public void loadVideoCodecs(String format) {
        ThreadUtils.runInBackground(() -> {
            queryVideoItems(format);
        });
    }

    /**
     * loadExtraCodecs and loadTemplates query on the caller's thread, unlike the load methods.
     */
    @Override
    public void loadExtraCodecs(String format) {
        List<FormatItem> lst = this.formatItemDao.queryByFormat(format, 3);
        this.view.onExtraCodecsLoaded(lst);
    }

    @Override
    public void loadFormats() {
        ThreadUtils.runInBackground(this::queryFormatNames);
    }


    @Override
    public void loadTemplates(String keyword) {
        List<Format> lst = this.formatDao.queryByName(keyword);
        this.view.onTemplatesLoaded(lst);
    }

    @Override
    public void loadAudioCodecs(String format) {
        ThreadUtils.runInBackground(() -> {
            queryAudioItems(format);
        });
    }

    @Override
    public void saveTemplate(Format f) {
        this.view.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            persistFormat(f);
        });
    }
}
