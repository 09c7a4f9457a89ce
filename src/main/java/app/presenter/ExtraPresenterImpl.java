package app.presenter;

import app.core.App;

import app.contract.ExtraPresenter;

import views.ExtraView;

public class ExtraPresenterImpl
        extends ToolPresenter
        implements ExtraPresenter {

    private ExtraView view9;

    public ExtraPresenterImpl(App app, ExtraView view) {
        super(app, view);
        this.view9 = view;
    }
}
