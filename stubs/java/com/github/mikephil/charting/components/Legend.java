package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public class Legend extends ComponentBase {
}
