/*
 * Empty marker interface; BasePresenter's view type must extend it.
 */
package com.weather.with.background.widget.base;

public interface BaseView {

}
