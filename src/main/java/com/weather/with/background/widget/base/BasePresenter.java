package com.weather.with.background.widget.base;

/**
 * Abstract presenter class for implementation of parent presenters.
 */
public abstract class BasePresenter<V extends BaseView> {

    private V view;

    /**
     * Set the root view of current presenter
     *
     * @param view view
     */
    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Clear view of presenter
     */
    public void detachView() {
        this.view = null;
    }

    /**
     * Get view
     */
    public V getView() {
        return view;
    }
}
