package com.callalin.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.callalin.android.R;

import java.util.List;

/**
 * Shows the titles of the left menu's options, one row each.
 */
public class MenuAdapter extends ArrayAdapter<String> {

    public MenuAdapter(Context context, List<String> options) {
        // Each title goes into menuItemTitle inside item_menu. ArrayAdapter requires that view to
        // be a TextView, and the list passed in backs the adapter.
        super(context, R.layout.item_menu, R.id.menuItemTitle, options);
    }
}
