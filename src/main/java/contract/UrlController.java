package contract;

import java.util.Map;

/**
 * Presenter that checks links for media (implemented by app.presenter.UrlPresenter).
 */
public interface UrlController {

    void addUrl(String url, String mimeType, Map<String, String> headers, String cookies);
}
