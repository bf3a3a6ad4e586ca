package com.callalin.android.fragments.configure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.callalin.android.R;
import com.callalin.android.widget.EditText;

/**
 * Form element whose value is the text typed in, with the element's placeholder as hint and its
 * keyboard as input type. An empty field leaves the element without a value.
 */
class TextViewHandler extends HookElementViewHandler {

    public TextViewHandler(Context context, BaseConfigureHookFragment configureFragment, HookElement element) {
        super(context, configureFragment, element);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getValueView() {
        // No parent is passed because the caller attaches the returned view.
        EditText value = (EditText) View.inflate(getContext(), R.layout.item_hook_element_text, null);
        // The keyboard's value is used directly as the InputType flags.
        value.setInputType(getElement().getKeyboard().getKeyboard());
        value.setHint(getElement().getPlaceholder());
        // A value set before the view exists (a saved user parameter, a "selected" entry or the
        // edited alert's parameter) is shown as the starting text.
        if (getElement().getValue() != null) {
            // Any value type is shown through its toString().
            value.setText(getElement().getValue().toString());
        }
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field sets the value to null, not "". Whitespace-only text is kept
                // as typed.
                getElement().setValue(s.length() > 0 ? s.toString() : null);
            }
        });
        return value;
    }
}
