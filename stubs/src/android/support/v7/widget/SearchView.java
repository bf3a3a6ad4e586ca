// Stand-in for the Android support library's v7 SearchView (the library can't be had here): a search
// button that expands into a query field with a close button, its parts carrying appcompat's ids. As a
// menu item's action view it opens ready for typing, spans the bar's free width and takes the bar's theme.
package android.support.v7.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.CollapsibleActionView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.appcompat.R;

/**
 * Shows a search button while iconified, and a query field with a close button once expanded.
 * Submitting from the keyboard goes to the query listener and, unless it returns true, starts the
 * searchable activity with the text. Unlike the library's SearchView, the listener is called even
 * for an empty or blank query.
 */
public class SearchView extends LinearLayout implements CollapsibleActionView {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public static class SearchAutoComplete extends AutoCompleteTextView {
        SearchAutoComplete(Context context) {
            super(context);
        }
    }

    private final ImageView searchButton;
    private final SearchAutoComplete queryText;
    private final ImageView closeButton;
    private boolean iconified = true;
    private SearchableInfo searchable;
    private OnQueryTextListener queryTextListener;
    private OnCloseListener closeListener;
    private OnFocusChangeListener queryTextFocusChangeListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        searchButton = new ImageView(context);
        searchButton.setId(R.id.search_button);
        searchButton.setImageResource(R.drawable.abc_ic_search_api_mtrl_alpha);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconified(false);
            }
        });
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedValue barTheme = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarTheme, barTheme, true);
        queryText = new SearchAutoComplete(barTheme.resourceId != 0 ? new ContextThemeWrapper(context, barTheme.resourceId) : context);
        queryText.setId(R.id.search_src_text);
        queryText.setSingleLine(true);
        queryText.setInputType(InputType.TYPE_CLASS_TEXT);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitQuery();
                return true;
            }
        });
        queryText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (queryTextFocusChangeListener != null) {
                    queryTextFocusChangeListener.onFocusChange(SearchView.this, hasFocus);
                }
            }
        });
        addView(queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        closeButton = new ImageView(context);
        closeButton.setId(R.id.search_close_btn);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (queryText.getText().length() > 0) {
                    queryText.setText("");
                    queryText.requestFocus();
                } else {
                    setIconified(true);
                }
            }
        });
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        updateViews();
    }

    public void setSearchableInfo(SearchableInfo searchable) {
        this.searchable = searchable;
        // Only the hint is taken from the searchable info in this stub, whereas the library also
        // sets up suggestions, voice search and input options from it.
        if (searchable != null && searchable.getHintId() != 0) {
            queryText.setHint(getContext().getText(searchable.getHintId()));
        }
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
        queryTextFocusChangeListener = listener;
    }

    public boolean isIconified() {
        return iconified;
    }

    /** Expands to the query field (false), or clears the query and, unless the close listener takes it, collapses (true). */
    public void setIconified(boolean iconify) {
        if (iconify == iconified) {
            return;
        }
        if (iconify) {
            queryText.setText("");
            if (closeListener != null && closeListener.onClose()) {
                return;
            }
            iconified = true;
            updateViews();
            clearFocus();
        } else {
            iconified = false;
            updateViews();
            queryText.requestFocus();
            keyboard().showSoftInput(queryText, 0);
        }
    }

    @Override
    public void onActionViewExpanded() {
        setIconified(false);
    }

    @Override
    public void onActionViewCollapsed() {
        setIconified(true);
    }

    /** Expanded, the field takes all the width it is allowed, as a wrapped one would be too narrow to type in. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Expanded under an AT_MOST width, the view takes the whole allowed width, whereas the
        // library's SearchView caps it at its preferred or maximum width.
        if (!iconified && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void clearFocus() {
        keyboard().hideSoftInputFromWindow(getWindowToken(), 0);
        super.clearFocus();
        queryText.clearFocus();
    }

    private void submitQuery() {
        String query = queryText.getText().toString();
        if (queryTextListener != null && queryTextListener.onQueryTextSubmit(query)) {
            return;
        }
        if (searchable != null && query.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_SEARCH)
                    .setComponent(searchable.getSearchActivity())
                    .putExtra(SearchManager.QUERY, query)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            keyboard().hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void updateViews() {
        searchButton.setVisibility(iconified ? VISIBLE : GONE);
        queryText.setVisibility(iconified ? GONE : VISIBLE);
        closeButton.setVisibility(iconified ? GONE : VISIBLE);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
