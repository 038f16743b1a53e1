/*
 * Holds a single BaseFragment reference given to its constructor.
 */
package com.weather.with.background.widget.weather.callbacks;

import com.weather.with.background.widget.fragments.BaseFragment;

public class FragmentHolder {

    private BaseFragment fragment;

    public FragmentHolder(BaseFragment baseFragment) {
        this.fragment = baseFragment;
    }

}
