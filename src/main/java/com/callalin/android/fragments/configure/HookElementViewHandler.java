/*
 * Base for the views of form elements. It keeps the context, fragment and element given at
 * construction, and wraps the subclass's value view in a shared row layout that also shows the
 * element's title.
 */
package com.callalin.android.fragments.configure;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.callalin.android.R;
import com.callalin.android.widget.TextView;

abstract class HookElementViewHandler {

    private View elementView;
    private Context context;
    private BaseConfigureHookFragment configureFragment;
    private HookElement element;

    public HookElementViewHandler(Context context,
                                  BaseConfigureHookFragment configureFragment,
                                  HookElement element) {
        this.context = context;
        this.configureFragment = configureFragment;
        this.element = element;
    }

    protected Context getContext() {
        return context;
    }

    protected BaseConfigureHookFragment getFragment() {
        return configureFragment;
    }

    protected HookElement getElement() {
        return element;
    }

    public View getView() {
        // Inflated once and cached, so getValueView runs only on the first call and later calls
        // return the same view.
        if (elementView == null) {
            elementView = View.inflate(getContext(), R.layout.item_hook_element, null);
            ((TextView)elementView.findViewById(R.id.title)).setText(getElement().getTitle());
            ((FrameLayout)elementView.findViewById(R.id.valueContainer)).addView(getValueView());
            // The optional marker is only ever made visible here; a non-optional element keeps the
            // layout's own visibility.
            if (getElement().isOptional()) {
                elementView.findViewById(R.id.optional).setVisibility(View.VISIBLE);
            }
        }

        return elementView;
    }

    public abstract View getValueView();
}
