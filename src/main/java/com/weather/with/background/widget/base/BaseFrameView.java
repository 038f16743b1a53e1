/*
 * FrameLayout base for the radar sub-views. The constructor keeps the context as the host
 * BaseActivity only when it is one and then calls its onBaseAttached hook. Otherwise
 * getBaseActivity returns null.
 */
package com.weather.with.background.widget.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameView extends FrameLayout implements FrameView {
  private BaseActivity baseActivity;

  public BaseFrameView(Context context) {
    super(context);
    attachActivity(context);
  }

  private void attachActivity(Context context) {
    if (context instanceof BaseActivity) {
      this.baseActivity = (BaseActivity) context;
      baseActivity.onBaseAttached();
    }
  }

  public BaseActivity getBaseActivity() {
    return baseActivity;
  }

  protected abstract void setupViews();
}
