package com.weather.with.background.widget.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.weather.WeatherGlobals.CurrentWeatherLoader;
import com.weather.with.background.widget.weather.WeatherGlobals.ForecastLoader;
import com.weather.with.background.widget.weather.events.pause.PauseListener;
import com.weather.with.background.widget.weather.events.tick.TickListener;

/**
 * Base for the app's activities. It owns the dialogs and registers with the weather loaders for
 * the whole lifetime of the activity.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityView, TickListener, PauseListener {
  private ProgressDialog progressDialog;
  private MaterialDialog materialDialog;

  // Hides the soft keyboard when a touch ends outside the focused EditText
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    // Focus is read before dispatch so we only act when an EditText held focus as the touch came
    // in. Focus is read again afterwards in case it moved; a touch that cleared it leaves nothing
    // to do.
    View v = getCurrentFocus();
    boolean ret = super.dispatchTouchEvent(ev);
    if (v instanceof EditText && getCurrentFocus() != null){
      View w = getCurrentFocus();
      int[] scrcoords = new int[2];
      w.getLocationOnScreen(scrcoords);
      // This converts the raw screen point into the view's parent coordinates so it can be
      // compared with left, right, top and bottom. For example, raw x 300, left 20 and screen x
      // 120 give x = 200.
      float x = ev.getRawX() + w.getLeft() - scrcoords[0];
      float y = ev.getRawY() + w.getTop() - scrcoords[1];

      if (ev.getAction() == MotionEvent.ACTION_UP &&
          (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) {
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
      }
    }
    return ret ;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initDialog();
    ForecastLoader.register(this);
    CurrentWeatherLoader.register(this);
  }

  @Override public void onTick() {
    /* no-op: override as needed in subclasses */
  }

  @Override public void onPause() {
    super.onPause();
    /* no-op: override as needed in subclasses */
  }

  /**
   * Called by WeatherGlobals.ForecastLoader when the temperature unit changes.
   */
  public void onTemperatureUnitChanged() {
    /* no-op: override as needed in subclasses */
  }

  /**
   * Called by WeatherGlobals.CurrentWeatherLoader when the wind speed unit changes.
   */
  public void onWindSpeedUnitChanged() {
    /* no-op: override as needed in subclasses */
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every non-null fragment in the support manager gets the result, whatever the request code.
    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      if (fragment != null)
        fragment.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void initDialog() {
    materialDialog = WeatherUtils.createMaterialDialog(this);
  }

  public void onBaseAttached() { /* override as needed in subclasses */ }

  public void hideProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  public void dismissDialog() {
    if (materialDialog != null && materialDialog.isShowing()) {
      try {
        materialDialog.dismiss();
      } catch (Exception e) {
      }
    }
  }

  public Context asContext() {
    return this;
  }

  @Override protected void onDestroy() {
    // Dialogs are dismissed before their references are cleared. Then the loaders are
    // unregistered, so no callbacks reach a destroyed activity.
    hideProgressDialog();
    dismissDialog();
    materialDialog = null;
    progressDialog = null;
    ForecastLoader.unregister(this);
    CurrentWeatherLoader.unregister(this);
    super.onDestroy();
  }
}
