/*
 * Renders one choice form element in one of three ways, based on its items and its multiselect
 * flag: a spinner for a single choice among at most 20 items, a clickable text that opens a search
 * dialog for longer single-choice lists, or a clickable text that opens a multi-choice dialog.
 * When the element has no items yet, updateView shows a progress bar and asks HooksCore for them.
 * The search callback stores the result on the element and runs updateView again. The handler
 * keeps no selection of its own: each pick is written to the element with setValue, and
 * updateTextValue reads it back to show the chosen titles or a hint. The pending search id is
 * registered with the owning fragment and removed again when the search ends.
 */
package com.callalin.android.fragments.configure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.android.R;
import com.callalin.android.util.ToastHelper;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.android.widget.TextView;
import com.callalin.core.HooksCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

class ComboBoxViewHandler extends HookElementViewHandler {

    /**
     * Single-choice lists longer than this use the searchable text instead of a spinner. For
     * example, 20 items still give a spinner, while 21 give the search text.
     */
    private static final int MAX_SPINNER_ITEMS = 20;

    private View progressBar;
    private Spinner spinner;
    private TextView textValue;

    /**
     * Id returned by searchFormItems. It is kept in a field so both callbacks can unregister it
     * from the fragment once the search ends.
     */
    private long searchItemsInteractionId;

    public ComboBoxViewHandler(Context context, BaseConfigureHookFragment fragment, HookElement element) {
        super(context, fragment, element);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getValueView() {
        // Inflated without a parent, so the caller is expected to attach the returned view. All
        // three widgets start hidden, and updateView reveals only the one the element's state
        // needs.
        View view = View.inflate(getContext(), R.layout.item_hook_element_combo_box, null);
        spinner = (Spinner) view.findViewById(R.id.spinnerValue);
        textValue = (TextView) view.findViewById(R.id.textValue);
        progressBar = view.findViewById(R.id.progressBar);

        spinner.setVisibility(View.GONE);
        textValue.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        updateView();

        return view;
    }

    /**
     * Chooses the widget for the element's current state. It can run twice: first with null items,
     * to show the progress bar and start a search, then again from the search callback after the
     * items are set.
     */
    private void updateView() {
        if (getElement().getItems() != null) {
            progressBar.setVisibility(View.GONE);
            if (!getElement().isMultiselect()) {
                if (getElement().getItems().size() > MAX_SPINNER_ITEMS) {
                    textValue.setVisibility(View.VISIBLE);

                    updateTextValue();

                    textValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog gets the element's full item list and display keys. The
                            // chosen item map replaces the value, and the text is refreshed to
                            // show its title.
                            new SearchDialog(getFragment(),
                                    getElement().getTitle(),
                                    getElement().getPlaceholder(),
                                    getElement().getKeyboard(),
                                    getElement().getItemTitleKey(),
                                    getElement().getItemDescriptionKey(),
                                    getElement().getItems()).buildAndShow(new SearchDialog.SearchDialogSelectionListener() {
                                @Override
                                public void onItemSelected(@SuppressWarnings("NullableProblems") Map<String, String> value) {
                                    getElement().setValue(value);
                                    updateTextValue();
                                }
                            });
                        }
                    });
                } else {
                    spinner.setVisibility(View.VISIBLE);
                    // The adapter reads the element's item list on every call instead of holding
                    // its own copy.
                    spinner.setAdapter(new CustomSpinnerAdapter());

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes the same list the adapter displays, so the map at
                            // that position becomes the value.
                            getElement().setValue(getElement().getItems().get(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            getElement().setValue(null);
                        }
                    });

                    // A prior value is restored by its position in the item list. indexOf compares
                    // maps by equality, so the stored value is matched against an item with the
                    // same entries.
                    if (getElement().getValue() != null) {
                        spinner.setSelection(getElement().getItems().indexOf(getElement().getValue()));
                    } else if (!getElement().getItems().isEmpty()) {
                        // With no prior value, the first item, if there is one, becomes the value
                        // immediately so the element is not left empty.
                        getElement().setValue(getElement().getItems().get(0));
                        spinner.setSelection(0);
                    }
                }
            } else {
                textValue.setVisibility(View.VISIBLE);

                updateTextValue();

                // Titles are collected in item order, so dialog index i maps straight back to
                // getItems().get(i) in the callback below.
                final List<String> titleItems = new ArrayList<>();
                for (Map<String, String> m : getElement().getItems()) {
                    titleItems.add(m.get(getElement().getItemTitleKey()));
                }

                textValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no value, the dialog opens with nothing checked. Otherwise each
                        // stored map is turned into its index in the item list, so current picks
                        // appear checked.
                        Integer[] selectedIndices = null;
                        if (getElement().getValue() != null) {
                            //noinspection unchecked
                            List<Map<String, String>> values = (List<Map<String, String>>) getElement().getValue();
                            selectedIndices = new Integer[values.size()];
                            for (int i = 0; i < values.size(); i++) {
                                selectedIndices[i] = getElement().getItems().indexOf(values.get(i));
                            }
                        }
                        new SafeMaterialDialog.Builder(getContext())
                                .title(getElement().getTitle().toUpperCase())
                                .titleGravity(GravityEnum.CENTER)
                                .items(titleItems.toArray(new CharSequence[titleItems.size()]))
                                .itemsCallbackMultiChoice(selectedIndices, new MaterialDialog.ListCallbackMultiChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                        // which holds the chosen positions. A null or empty
                                        // selection clears the value to null instead of storing an
                                        // empty list. For example, picking positions 0 and 3
                                        // stores a list holding items 0 and 3 in that order.
                                        if (which != null && which.length > 0) {
                                            List<Map<String, String>> value = new ArrayList<>();
                                            for (Integer index : which) {
                                                value.add(getElement().getItems().get(index));
                                            }
                                            getElement().setValue(value);
                                        } else {
                                            getElement().setValue(null);
                                        }

                                        updateTextValue();

                                        return true;
                                    }
                                })
                                .positiveText(R.string.hook_multichoice_button)
                                .build()
                                .show();
                    }
                });

            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The engine is passed with a null second argument. The result array is turned into
            // item maps by HookElement.buildItemsList, using the title key.
            searchItemsInteractionId = HooksCore.getInstance().searchFormItems(getElement().getEngine(), null, new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] result) {
                    // The interaction has finished, so it is unregistered before the element and
                    // view are updated.
                    getFragment().removeCancelOnDestroyInteraction(searchItemsInteractionId);

                    //noinspection unchecked
                    getElement().setItems(HookElement.buildItemsList(result, getElement().getItemTitleKey(), true));
                    // If buildItemsList returned a list, this second pass takes one of the item
                    // branches instead of starting another search.
                    updateView();
                }

                @Override
                public void onInteractionException(Exception e) {
                    // On failure the items stay null and the progress bar stays visible. The user
                    // is shown only the error toast.
                    getFragment().removeCancelOnDestroyInteraction(searchItemsInteractionId);

                    ToastHelper.buildToast(getContext(), getContext().getString(R.string.hook_search_error)).show();
                    Timber.e(e, "Error searching ComboBox items.");
                }
            });

            // Registration happens after searchFormItems returns, because the id only exists from
            // that point on.
            getFragment().addCancelOnDestroyInteraction(searchItemsInteractionId);
        }
    }

    /**
     * The null guard matters because textValue is only assigned once getValueView has run. For a
     * multiselect value the titles are joined with ", ", so titles A and B show as "A, B". A
     * single value shows its own title. A null or empty result falls back to the hint.
     */
    private void updateTextValue() {
        if (textValue != null) {
            if (getElement().getValue() != null) {
                String valueTitle = "";
                if (getElement().isMultiselect()) {
                    //noinspection unchecked
                    for (Map<String, String> value : (List<Map<String, String>>) getElement().getValue()) {
                        String title = value.get(getElement().getItemTitleKey());
                        // valueTitle starts out empty, so the first title is taken on its own and
                        // each later one is added after a separator.
                        if (valueTitle.isEmpty()) {
                            valueTitle = title;
                        } else {
                            valueTitle += ", " + title;
                        }
                    }
                } else {
                    //noinspection unchecked
                    Map<String, String> value = (Map<String, String>) getElement().getValue();
                    valueTitle = value.get(getElement().getItemTitleKey());
                }

                if (valueTitle != null && !valueTitle.isEmpty()) {
                    textValue.setTextColor(getContext().getResources().getColor(R.color.hook_form_value_color));
                    textValue.setText(valueTitle);
                } else {
                    setTextValueHint();
                }
            } else {
                setTextValueHint();
            }
        }
    }

    /**
     * Shows the hint colour together with the element's placeholder when it is non-empty, and the
     * generic select text otherwise.
     */
    private void setTextValueHint() {
        textValue.setTextColor(getContext().getResources().getColor(R.color.hook_form_hint_color));
        if (getElement().getPlaceholder() != null && !getElement().getPlaceholder().isEmpty()) {
            textValue.setText(getElement().getPlaceholder());
        } else {
            textValue.setText(getContext().getString(R.string.hook_select));
        }
    }

    /**
     * Adapter over the element's items. The closed spinner shows only the title, while dropdown
     * rows show the title plus an optional description.
     */
    private class CustomSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getElement().getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return getElement().getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no ids of their own, so the position serves as the id.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_hook_element_combo_box_row, null);
            }

            // The row layout's root is itself the TextView, so it is cast directly. A recycled
            // view is reused as it is.
            TextView title = (TextView) convertView;
            title.setText(getElement().getItems().get(position).get(getElement().getItemTitleKey()));

            return convertView;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_hook_element_combo_box_dropdown, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(getElement().getItems().get(position).get(getElement().getItemTitleKey()));

            // When the element has no description key, the description view is hidden and only the
            // title shows.
            if (getElement().getItemDescriptionKey() != null) {
                TextView description = (TextView) convertView.findViewById(R.id.description);
                description.setText(getElement().getItems().get(position).get(getElement().getItemDescriptionKey()));
            } else {
                convertView.findViewById(R.id.description).setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
