package contract;

import com.garrolix.vcompress.entity.Format;

/**
 * Presenter of the format template screen (implemented by app.presenter.FormatPresenter).
 */
public interface FormatController {

    void loadFormats();

    void loadTemplates(String extension);

    void deleteTemplate(Format format);

    void saveTemplate(Format format);

    void loadVideoCodecs(String extension);

    void loadAudioCodecs(String extension);

    void loadExtraCodecs(String extension);
}
