/*
 * Empty marker interface extending ActivityView, implemented by BaseFrameView.
 */
package com.weather.with.background.widget.base;

public interface FrameView extends ActivityView {

}
