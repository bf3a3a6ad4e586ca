// Stand-in for rey material's Dialog (the library can't be had here): a framework Dialog showing a
// picker above negative and positive action buttons, built by a Builder whose action callbacks get the
// DialogFragment that shows it.
package com.rey.material.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class Dialog extends android.app.Dialog {

    public abstract static class Builder {
        private CharSequence positiveAction;
        private CharSequence negativeAction;

        public Builder positiveAction(CharSequence text) {
            positiveAction = text;
            return this;
        }

        public Builder negativeAction(CharSequence text) {
            negativeAction = text;
            return this;
        }

        public void onPositiveActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        public void onNegativeActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        /** The picker the dialog shows. */
        abstract View onBuildContent(Context context);

        abstract Dialog onBuild(Context context, View content);

        Dialog build(Context context, final DialogFragment fragment) {
            View content = onBuildContent(context);
            Dialog dialog = onBuild(context, content);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            buttons.addView(button(context, negativeAction, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNegativeActionClicked(fragment);
                }
            }));
            buttons.addView(button(context, positiveAction, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPositiveActionClicked(fragment);
                }
            }));
            root.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(root);
            return dialog;
        }

        private static Button button(Context context, CharSequence text, View.OnClickListener listener) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(text);
            button.setVisibility(text == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(listener);
            return button;
        }
    }

    Dialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
