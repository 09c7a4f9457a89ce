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

/**
 * Both DAOs are created once, in the constructor.
 */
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
     * Only non-preset formats with a positive id are deleted. Null, preset or unsaved formats are
     * skipped, but the view is still refreshed and the dialog hidden.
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
        this.view.onFormatsChanged();
        this.view.hideProgressDialog();
    }

    private void queryFormatNames() {
        List<Format> lst = this.formatDao.queryNames();
        this.view.showFormatNames(lst);
    }

    /**
     * Item type 2 is the video query; loadAudioItems uses 1.
     */
    private void queryVideoItems(String format) {
        List<FormatItem> lst = this.formatItemDao.queryByFormat(format, 2);
        this.view.showVideoItems(lst);
    }

    private void queryAudioItems(String format) {
        List<FormatItem> lst = this.formatItemDao.queryByFormat(format, 1);
        this.view.showAudioItems(lst);
    }

    /**
     * An id of 0 or below means not yet stored, so the format is inserted; otherwise it is
     * updated.
     */
    private void persistFormat(Format f) {
        if (f == null) {
            this.view.toast(R.string.lib_common_cscw);
        } else if (f.getId() <= 0) {
            this.formatDao.insert(f);
        } else {
            this.formatDao.update(f);
        }
        this.view.toast(R.string.pzbccg);
        this.view.hideProgressDialog();
        this.view.onFormatsChanged();
    }

    @Override
    public void deleteFormat(Format f) {
        this.view.showProgressDialog();
        ThreadUtils.execute(() -> {
            removeFormat(f);
        });
    }

    /**
     * The load methods show no progress dialog.
     */
    @Override
    public void loadVideoItems(String format) {
        ThreadUtils.execute(() -> {
            queryVideoItems(format);
        });
    }

    /**
     * searchItems and searchFormats query on the caller's thread, unlike the load methods.
     */
    @Override
    public void searchItems(String format) {
        List<FormatItem> lst = this.formatItemDao.queryByFormat(format, 3);
        this.view.showMatchedItems(lst);
    }

    @Override
    public void loadFormatList() {
        ThreadUtils.execute(this::queryFormatNames);
    }


    @Override
    public void searchFormats(String keyword) {
        List<Format> lst = this.formatDao.queryByName(keyword);
        this.view.showMatchedFormats(lst);
    }

    @Override
    public void loadAudioItems(String format) {
        ThreadUtils.execute(() -> {
            queryAudioItems(format);
        });
    }

    @Override
    public void saveFormat(Format f) {
        this.view.showProgressDialog();
        ThreadUtils.execute(() -> {
            persistFormat(f);
        });
    }
}
