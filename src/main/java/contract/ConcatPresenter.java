package contract;

/**
 * Presenter of the screens that pick several files (implemented by app.presenter.ToolPresenter).
 */
public interface ConcatPresenter extends FlipController {
}
