package contract;

/**
 * Presenter of the preview screens (implemented by app.presenter.PreviewPresenter).
 */
public interface PreviewController extends FlipController {
}
