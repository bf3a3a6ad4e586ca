/*
 * Shows a modal dialog in which the user picks one entry, each entry a string map, either by
 * filtering an in-memory list or by querying a search engine through HooksCore. It has three
 * modes: a local list filtered on every keystroke, a remote search on every keystroke
 * (autocomplete), and a remote search started by a search button or the keyboard's search action.
 * All results go through SearchAdapter, and a tap passes the chosen map to the listener and closes
 * the dialog. A remote request's interaction id is registered with the fragment and is cancelled
 * when the dialog closes or a newer search starts.
 */
package com.callalin.android.fragments.configure;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.android.R;
import com.callalin.android.util.InputMethodManagerUtil;
import com.callalin.android.util.ToastHelper;
import com.callalin.android.widget.EditText;
import com.callalin.android.widget.ImageButton;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.android.widget.TextView;
import com.callalin.core.HooksCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SearchDialog {

    private BaseConfigureHookFragment configureHookFragment;
    private String dialogTitle, placeholder, engine;
    private KeyboardType keyboard;
    /**
     * Records whether the current mode has a search button, so setLoading can bring the button
     * back after a request without showing it in autocomplete or local-list mode.
     */
    private boolean autocomplete, searchButtonShouldAppear = true;
    /**
     * When non-null, every search filters this list locally and HooksCore is never queried; it is
     * also the adapter's initial content.
     */
    private List<Map<String, String>> itemsFullList;
    /**
     * Kept so the empty-results message can quote the term that produced no results.
     */
    private String itemTitleKey, itemDescriptionKey, lastSearchTerm;

    private View dialogView, loadingView;
    private ImageButton searchButton;
    private SearchAdapter adapter;
    private TextView emptyView;

    /**
     * Id of the remote search in flight, or null when there is none; retrieveItems sets it and
     * cancelPreviousSearch clears it.
     */
    private Long searchItemsInteractionId;

    /**
     * Shared by both public constructors; engine, autocomplete and itemsFullList keep their
     * defaults until the caller's constructor sets them.
     */
    private SearchDialog(BaseConfigureHookFragment configureHookFragment,
                         String dialogTitle, String placeholder, KeyboardType keyboard,
                         String itemTitleKey, String itemDescriptionKey) {
        this.configureHookFragment = configureHookFragment;
        this.dialogTitle = dialogTitle;
        this.placeholder = placeholder;
        this.keyboard = keyboard;
        this.itemTitleKey = itemTitleKey;
        this.itemDescriptionKey = itemDescriptionKey;
    }

    /**
     * Remote mode: searches go to the given engine, per keystroke if autocomplete is true,
     * otherwise on the search button or IME action.
     */
    public SearchDialog(BaseConfigureHookFragment configureHookFragment,
                        String dialogTitle, String placeholder, KeyboardType keyboard,
                        String itemTitleKey, String itemDescriptionKey,
                        String engine, boolean autocomplete) {
        this(configureHookFragment, dialogTitle, placeholder, keyboard, itemTitleKey, itemDescriptionKey);
        this.engine = engine;
        this.autocomplete = autocomplete;
    }

    /**
     * Local mode: with a non-null list, searches only filter it in memory.
     */
    public SearchDialog(BaseConfigureHookFragment configureHookFragment,
                        String dialogTitle, String placeholder, KeyboardType keyboard,
                        String itemTitleKey, String itemDescriptionKey,
                        List<Map<String, String>> itemsFullList) {
        this(configureHookFragment, dialogTitle, placeholder, keyboard, itemTitleKey, itemDescriptionKey);
        this.itemsFullList = itemsFullList;
    }

    /**
     * Builds the dialog, wires the views to the adapter and search handlers, then shows it and
     * focuses the input; listener receives the chosen map.
     */
    public void buildAndShow(final SearchDialogSelectionListener listener) {

        final MaterialDialog searchDialog = new SafeMaterialDialog.Builder(configureHookFragment.getActivity())
                .title(dialogTitle.toUpperCase())
                .customView(R.layout.item_hook_element_search_dialog, false)
                .negativeText(R.string.hook_cancel_button)
                .titleGravity(GravityEnum.CENTER)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelPreviousSearch();
                        InputMethodManagerUtil.hideKeyboard(configureHookFragment.getActivity(), dialogView);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelPreviousSearch();
                        InputMethodManagerUtil.hideKeyboard(configureHookFragment.getActivity(), dialogView);
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        cancelPreviousSearch();
                        InputMethodManagerUtil.hideKeyboard(configureHookFragment.getActivity(), dialogView);
                    }
                }).build();

        // Stored in fields because setLoading and setEmpty run later from callbacks and need these
        // views.
        dialogView = searchDialog.getCustomView();
        loadingView = dialogView.findViewById(R.id.loading);
        searchButton = (ImageButton) dialogView.findViewById(R.id.searchButton);
        emptyView = (TextView) dialogView.findViewById(R.id.emptyView);
        final EditText input = (EditText) dialogView.findViewById(R.id.edit);
        ListView list = (ListView) dialogView.findViewById(R.id.list);

        // In local mode every entry shows before anything is typed; in remote mode the list starts
        // as null and the adapter reports zero rows.
        adapter = new SearchAdapter(itemsFullList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManagerUtil.hideKeyboard(configureHookFragment.getActivity(), view);
                // Position indexes the adapter's current list, which may be a filtered subset, so
                // the map comes from the adapter rather than from itemsFullList.
                listener.onItemSelected(adapter.getItem(position));
                searchDialog.dismiss();
            }
        });

        // Both local filtering and autocomplete search on every text change, so a search button
        // would be redundant.
        if (autocomplete || itemsFullList != null) { // No search button in this case
            searchButton.setVisibility(View.GONE);
            searchButtonShouldAppear = false;
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // In autocomplete mode each keystroke cancels the previous request in
                    // retrieveItems, so only the latest term's results arrive; clearing the text
                    // shows the empty-search toast rather than querying.
                    searchItems(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } else { // If there's a search button, let's add the respective click listener
            // Explicit mode: nothing is searched until the button or the IME search action is
            // used.
            searchButtonShouldAppear = true;
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchItems(input.getText().toString());
                    InputMethodManagerUtil.hideKeyboard(configureHookFragment.getActivity(), v);
                }
            });
        }

        input.setInputType(keyboard.getKeyboard());
        // The IME search action works in every mode; returning true consumes it, and other actions
        // fall through to default handling.
        input.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchItems(input.getText().toString());
                    InputMethodManagerUtil.hideKeyboard(configureHookFragment.getActivity(), v);
                    return true;
                }
                return false;
            }
        });

        // A null or empty placeholder falls back to the generic search hint.
        if (placeholder != null && !placeholder.isEmpty()) {
            input.setHint(placeholder);
        } else {
            input.setHint(R.string.hook_search);
        }

        searchDialog.show();

        // Deferred by 100 ms, after show(), before focus is requested and the soft keyboard is
        // opened.
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                InputMethodManagerUtil.showKeyboard(configureHookFragment.getActivity());
            }
        }, 100);

    }

    /**
     * Unregisters the request from the fragment's cancel-on-destroy set and cancels it in
     * HooksCore; nulling the id means a second call, for example when both cancel and dismiss
     * fire, does nothing.
     */
    private void cancelPreviousSearch() {
        if (searchItemsInteractionId != null) {
            configureHookFragment.removeCancelOnDestroyInteraction(searchItemsInteractionId);
            HooksCore.getInstance().cancelInteraction(searchItemsInteractionId);
            searchItemsInteractionId = null;
        }
    }

    /**
     * Remembers the term for the empty message, then picks local filtering or a remote query
     * depending on whether a full list was supplied.
     */
    private void searchItems(String searchTerm) {
        lastSearchTerm = searchTerm;
        if (itemsFullList != null) {
            filterItems(searchTerm);
        } else {
            retrieveItems(searchTerm);
        }
    }

    /**
     * Case-insensitive substring match on the title or the description; e.g. "par" becomes "PAR",
     * and a title "Paris" becomes "PARIS", which contains it, so that item is kept. An empty term
     * restores the whole list.
     */
    private void filterItems(String searchTerm) {
        final String pattern = searchTerm.toUpperCase();
        if (searchTerm.length() == 0) {
            adapter.setItems(itemsFullList);
        } else {
            List<Map<String, String>> filteredItems = new ArrayList<>();
            for (Map<String, String> item : itemsFullList) {
                if (item.get(itemTitleKey).toUpperCase().contains(pattern)
                        || (itemDescriptionKey != null && item.get(itemDescriptionKey).toUpperCase().contains(pattern))) {
                    filteredItems.add(item);
                }
            }
            adapter.setItems(filteredItems);
        }
    }

    /**
     * An empty or null term only shows a toast; otherwise the previous request is cancelled before
     * the new one starts, so two requests never race to fill the list.
     */
    private void retrieveItems(String searchTerm) {
        if (searchTerm == null || searchTerm.isEmpty()) {
            ToastHelper.buildToast(configureHookFragment.getActivity(), R.string.hook_create_alert_empty_search).show();
        } else {
            cancelPreviousSearch();
            searchItemsInteractionId = HooksCore.getInstance().searchFormItems(engine, searchTerm, new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] results) {
                    setLoading(false);
                    configureHookFragment.removeCancelOnDestroyInteraction(searchItemsInteractionId);
                    adapter.setItems(HookElement.buildItemsList(results, itemTitleKey, false));
                }

                @Override
                public void onInteractionException(Exception exception) {
                    setLoading(false);
                    configureHookFragment.removeCancelOnDestroyInteraction(searchItemsInteractionId);
                    ToastHelper.buildToast(configureHookFragment.getActivity(), R.string.hook_search_error).show();
                    Timber.e(exception, "Error searching items.");
                }
            });
            // Registered with the fragment so that destroying the fragment also cancels this
            // request; the spinner appears only once the request has started.
            configureHookFragment.addCancelOnDestroyInteraction(searchItemsInteractionId);
            setLoading(true);
        }
    }

    /**
     * The button is hidden while loading or whenever the mode has none; e.g. in explicit mode,
     * setLoading(false) shows it again, while in autocomplete mode it stays hidden. The null check
     * covers calls made before buildAndShow has found the views.
     */
    private void setLoading(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            searchButton.setVisibility(loading || !searchButtonShouldAppear ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Text is refreshed on every call so it quotes the latest search term even while hidden.
     */
    private void setEmpty(boolean empty) {
        if (emptyView != null) {
            emptyView.setText(configureHookFragment.getString(R.string.hook_create_alert_empty_results, lastSearchTerm));
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * List adapter over the current result maps; rows show the title entry and, when a description
     * key exists, the description entry.
     */
    private class SearchAdapter extends BaseAdapter {

        private List<Map<String, String>> items;

        public SearchAdapter(List<Map<String, String>> items) {
            this.items = items;
        }

        /**
         * Replaces the list reference rather than copying it, and updates the empty message before
         * asking the ListView to redraw.
         */
        public void setItems(List<Map<String, String>> items) {
            this.items = items;
            setEmpty(getCount() == 0);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list, as in remote mode before the first result, counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Map<String, String> getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the list is refiltered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when the ListView supplies one, and inflates a new row only
            // otherwise.
            if (convertView == null) {
                convertView = View.inflate(configureHookFragment.getActivity(), R.layout.item_hook_element_search_dialog_row, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(items.get(position).get(itemTitleKey));

            if (itemDescriptionKey != null) {
                TextView description = (TextView) convertView.findViewById(R.id.description);
                description.setText(items.get(position).get(itemDescriptionKey));
            } else {
                // Without a description key, the description line is hidden so rows show only the
                // title.
                convertView.findViewById(R.id.description).setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Receives the entry map the user tapped; it is called before the dialog is dismissed.
     */
    public static interface SearchDialogSelectionListener {
        public void onItemSelected(Map<String, String> item);
    }

}
