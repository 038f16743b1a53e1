/*
 * Empty marker interface extending BaseView, implemented by BaseActivity.
 */
package com.weather.with.background.widget.base;

public interface ActivityView extends BaseView {

}
