package com.callalin.android.fragments.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list of hooks or alerts shown as a tab of the create alert screen: its view is inflated from
 * {@link #getResourceLayoutId()} and its tab is titled with {@link #getTitle()}.
 */
public abstract class BaseHooksFragment extends Fragment {

    /**
     * @return the string resource of the title of this list
     */
    public abstract int getTitle();

    /**
     * Package-private and abstract, so every subclass must live in this package.
     */
    abstract int getResourceLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container supplies the layout params. The fragment manager attaches the view itself,
        // so attachToRoot stays false.
        return inflater.inflate(getResourceLayoutId(), container, false);
    }
}
