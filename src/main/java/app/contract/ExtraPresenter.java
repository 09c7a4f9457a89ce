package app.contract;

import contract.ConcatPresenter;

/**
 * Presenter of ExtraPresenterImpl: adds loading the stored watermark templates.
 */
public interface ExtraPresenter extends ConcatPresenter {

    void loadTemplates();
}
