/*
 * A shared base for the app's activities. It records the most recently created or resumed instance
 * in a static field, which other code reads through getCurrentActivity. It hides the soft keyboard
 * when a touch ends outside the focused EditText, and forwards activity results to every attached
 * fragment. Back is routed through a once-only finish, guarded by a flag that onStop clears. The
 * network and Volley callbacks are empty, for subclasses to override.
 */
package com.weather.with.background.widget.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, NetworkListener {
    /**
     * Set by finishSafely so a repeated call does nothing. onStop clears it, so the guard lasts
     * only until the activity stops.
     */
    private boolean finishing = false;

    /**
     * <b>Hide soft keyboard when touch other views.</b>
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, and the focused view is read again afterwards. A touch
        // that cleared focus leaves no focused view, and nothing is done then.
        View v = getCurrentFocus();
        // The touch reaches its target view before the keyboard decision is made, and ret is
        // returned unchanged whatever happens below.
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // The raw screen point is moved into the parent's coordinates so it can be compared
            // with getLeft/getRight. Example: a view with left 20 whose screen x is 100, touched
            // at raw x 90, gives x = 90 + 20 - 100 = 10, which is below 20 and so outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // If anything here throws, for example because no view holds focus any more,
                    // the exception is swallowed and the dispatch result is still returned.
                    im.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);

                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        BaseActivity.currentActivity = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each non-null fragment gets the result before the activity's own handling. Any
            // exception thrown while forwarding is swallowed, so super still runs.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment == null) {
                    continue;
                }
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {}

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     * Sets current activity for future usage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    /**
     * {@inheritDoc}
     * Resets finishing state to false.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override public void onNetworkError(RequestType requestType, int code, String message) {}

    @Override public void onNetworkSuccess(RequestType requestType, String response, String tag) {}

    @Override public void onErrorResponse(VolleyError volleyError) {}

    // Back key finishes the activity safely
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Keys other than Back keep their default handling. Back goes through finishSafely and
        // returns false.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        finishSafely();
        return false;
    }

    public Context getThisContext() {
        return this;
    }
    /**
     * Holds the last instance that ran onCreate or onResume. It is a plain static reference and is
     * never cleared here.
     */
    private static BaseActivity currentActivity;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * <b>Finishes this Activity instance safely.</b>
     */
    protected synchronized void finishSafely() {
        if (!finishing) {
            finishing = true;
            super.finish();
        }
    }

}
