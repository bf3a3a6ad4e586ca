/*
 * Callback with no arguments, for announcing that filter results have been computed.
 */
package com.callalin.android.filters;

public interface OnFilterResultsListener {

    public void onComputedFilterResults();

}
