// Stand-in for rey material's DialogFragment (the library can't be had here): a framework DialogFragment
// showing the dialog its Builder makes.
package com.rey.material.app;

import android.os.Bundle;

public class DialogFragment extends android.app.DialogFragment {

    private Dialog.Builder builder;

    public static DialogFragment newInstance(Dialog.Builder builder) {
        DialogFragment fragment = new DialogFragment();
        // Held only in this field. The library keeps the builder in the arguments.
        fragment.builder = builder;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (builder == null) {
            // Recreated by the system without its builder: there is nothing to show, so it goes away.
            setShowsDialog(false);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        return builder.build(getActivity(), this);
    }
}
