// Stand-in for material-dialogs' MaterialDialog (the library can't be had here): a framework Dialog laid
// out in code with a title, a content text or a custom view or a multi-choice list, an optional progress
// bar, and negative and positive buttons that call back and then dismiss it.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialDialog extends Dialog {

    public static class DialogException extends WindowManager.BadTokenException {
        DialogException(String message) {
            super(message);
        }
    }

    public abstract static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public static class Builder {
        final Context context;
        CharSequence title;
        GravityEnum titleGravity;
        CharSequence content;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence[] items;
        Integer[] selectedIndices;
        ListCallbackMultiChoice multiChoiceCallback;
        View customView;
        boolean wrapInScrollView;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnCancelListener cancelListener;
        ButtonCallback callback;
        boolean progress;
        boolean indeterminate;
        int progressMax;
        boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleGravity(GravityEnum gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        /** selectedIndices may be null; indices outside the items are ignored. */
        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices;
            this.multiChoiceCallback = callback;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            return customView(LayoutInflater.from(context).inflate(layoutRes, null), wrapInScrollView);
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * showMinMax is not read here, so no progress numbers appear next to the bar, which the
         * library shows when it is true.
         */
        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            return progress(indeterminate, max, false);
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }

    private final Builder builder;
    private final Button positiveButton;
    private final Button negativeButton;
    private ListView list;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        setOnDismissListener(builder.dismissListener);
        setOnCancelListener(builder.cancelListener);

        Context context = builder.context;
        int pad = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(8));

        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(pad, 0, pad, dp(16));
            if (builder.titleGravity == GravityEnum.CENTER) {
                title.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            root.addView(title, matchWidth(0));
        }

        if (builder.progress || builder.content != null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, 0, pad, dp(16));
            if (builder.progress) {
                ProgressBar bar = builder.indeterminate
                        ? new ProgressBar(context)
                        : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(builder.indeterminate);
                bar.setMax(builder.progressMax);
                row.addView(bar, new LinearLayout.LayoutParams(
                        builder.indeterminate ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, builder.indeterminate ? 0 : 1));
            }
            if (builder.content != null) {
                TextView content = new TextView(context);
                content.setText(builder.content);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                content.setPadding(builder.progress ? pad : 0, 0, 0, 0);
                row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(row, matchWidth(0));
        }

        if (builder.items != null) {
            list = new ListView(context);
            boolean multi = builder.multiChoiceCallback != null;
            list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
            list.setAdapter(new ArrayAdapter<>(context, multi
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_1, builder.items));
            if (builder.selectedIndices != null) {
                for (Integer index : builder.selectedIndices) {
                    if (index != null && index >= 0 && index < builder.items.length) {
                        list.setItemChecked(index, true);
                    }
                }
            }
            root.addView(list, matchWidth(1));
        }

        if (builder.customView != null) {
            View custom = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.setPadding(pad, 0, pad, 0);
                scroll.addView(custom);
                custom = scroll;
            }
            root.addView(custom, matchWidth(1));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(8), 0, dp(8), 0);
        negativeButton = button(context, builder.negativeText, DialogAction.NEGATIVE);
        positiveButton = button(context, builder.positiveText, DialogAction.POSITIVE);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        root.addView(buttons, matchWidth(0));

        setContentView(root, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            throw new DialogException(e.getMessage());
        }
    }

    public View getCustomView() {
        return builder.customView;
    }

    public View getActionButton(DialogAction which) {
        return which == DialogAction.POSITIVE ? positiveButton : negativeButton;
    }

    public void setActionButton(DialogAction which, int textRes) {
        Button button = (Button) getActionButton(which);
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
    }

    private Button button(Context context, CharSequence text, final DialogAction which) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(which);
            }
        });
        return button;
    }

    private void onButton(DialogAction which) {
        if (which == DialogAction.POSITIVE) {
            if (builder.multiChoiceCallback != null) {
                List<Integer> indices = new ArrayList<>();
                List<CharSequence> texts = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < builder.items.length; i++) {
                    if (checked.get(i)) {
                        indices.add(i);
                        texts.add(builder.items[i]);
                    }
                }
                builder.multiChoiceCallback.onSelection(this, indices.toArray(new Integer[0]),
                        texts.toArray(new CharSequence[0]));
            }
            if (builder.callback != null) {
                builder.callback.onPositive(this);
            }
        } else if (builder.callback != null) {
            builder.callback.onNegative(this);
        }
        dismiss();
    }

    private LinearLayout.LayoutParams matchWidth(float weight) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                weight > 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
