/*
 * Callbacks a screen implements to receive loaded format names, templates and video, audio and
 * extra codec lists, plus notice of template changes, progress dialog show and hide, and toasts.
 */
package ui;

import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.entity.FormatItem;

import java.util.List;

/**
 * View of app.presenter.FormatPresenter.
 */
public interface FormatView {

    void onTemplatesChanged();

    void onFormatsLoaded(List<String> formatNames);

    void onTemplatesLoaded(List<Format> formats);

    void onVideoCodecsLoaded(List<FormatItem> videoCodecs);

    void onAudioCodecsLoaded(List<FormatItem> audioCodecs);

    void onExtraCodecsLoaded(List<FormatItem> codecs);

    void showProgressDialog();

    void hideProgressDialog();

    void toast(int stringId);
}
