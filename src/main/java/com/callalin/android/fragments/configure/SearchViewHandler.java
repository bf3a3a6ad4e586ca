/*
 * Shows a search form element's value as a clickable text. A tap opens a remote SearchDialog for
 * the element's engine, and the chosen map is stored as the element's value, after which the text
 * shows that map's title entry. With no value, the text shows the placeholder or a generic search
 * hint in the hint colour.
 */
package com.callalin.android.fragments.configure;

import android.content.Context;
import android.view.View;

import com.callalin.android.R;
import com.callalin.android.widget.TextView;

import java.util.Map;

class SearchViewHandler extends HookElementViewHandler {

    private TextView value;

    public SearchViewHandler(Context context, BaseConfigureHookFragment configureFragment, HookElement element) {
        super(context, configureFragment, element);
    }

    /**
     * Returning false gives the dialog a search button; a subclass can override this to search on
     * every keystroke instead.
     */
    protected boolean useAutocomplete() {
        return false;
    }

    @Override
    public View getValueView() {
        // A new view is inflated on each call, and the field keeps the latest one so updateValue
        // refreshes the view that is on screen.
        value = (TextView) View.inflate(getContext(), R.layout.item_hook_element_search, null);
        value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SearchDialog(getFragment(), getElement().getTitle(), getElement().getPlaceholder(),
                        getElement().getKeyboard(), getElement().getItemTitleKey(), getElement().getItemDescriptionKey(),
                        getElement().getEngine(), useAutocomplete()).buildAndShow(new SearchDialog.SearchDialogSelectionListener() {
                    @Override
                    public void onItemSelected(Map<String, String> selected) {
                        // The whole entry map is stored, not just its title, so other keys stay
                        // available on the element.
                        getElement().setValue(selected);
                        updateValue();
                    }
                });
            }
        });
        updateValue();
        return value;
    }

    /**
     * Does nothing before getValueView has created the view; otherwise it chooses both colour and
     * text from whether a value is set.
     */
    private void updateValue() {
        if (value != null) {
            if (getElement().getValue() != null) {
                value.setTextColor(getContext().getResources().getColor(R.color.hook_form_value_color));
                value.setText((CharSequence) ((Map) getElement().getValue()).get(getElement().getItemTitleKey()));
            } else {
                value.setTextColor(getContext().getResources().getColor(R.color.hook_form_hint_color));
                if (getElement().getPlaceholder() != null && !getElement().getPlaceholder().isEmpty()) {
                    value.setText(getElement().getPlaceholder());
                } else {
                    value.setText(getContext().getString(R.string.hook_search));
                }
            }
        }
    }
}
