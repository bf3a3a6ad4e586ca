/*
 * Passes its arguments unchanged to SearchViewHandler and answers true to useAutocomplete, its
 * only override.
 */
package com.callalin.android.fragments.configure;

import android.content.Context;

class AutoCompleterViewHandler extends SearchViewHandler {

    public AutoCompleterViewHandler(
        Context context,
        BaseConfigureHookFragment fragment,
        HookElement hookElement) {
        super(context, fragment, hookElement);
    }

    @Override
    protected boolean useAutocomplete() {
        return true;
    }

}
