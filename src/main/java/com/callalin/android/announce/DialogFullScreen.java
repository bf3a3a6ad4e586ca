package com.callalin.android.announce;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.util.SharedPreferencesHelper;

import timber.log.Timber;

/**
 * A server announcement shown over the whole screen: an icon, a message and an action button that
 * opens the announcement's URI. A dialog that is not cancellable can't be closed: only its button
 * works.
 */
public class DialogFullScreen extends DialogFragment {

    private static final String ARG_ID = "id";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_URI = "uri";
    private static final String ARG_BACKGROUND_COLOR = "background_color";
    private static final String ARG_CANCELLABLE = "cancellable";
    private static final String ARG_MESSAGE_TEXT_COLOR = "message_text_color";
    private static final String ARG_BUTTON_TEXT_COLOR = "button_text_color";
    private static final String ARG_BUTTON_BACKGROUND_COLOR = "button_background_color";
    private static final String ARG_ICON_RES_ID = "icon_res_id";
    private static final String ARG_BUTTON_TITLE = "button_title";
    private static final String ARG_LAYOUT_RES_ID = "layout_res_id";

    /**
     * Saved as the times shown once the button is tapped, so the announcement counts as accepted
     * and only a blocking one comes back.
     */
    private static final int TIMES_SHOWN_WHEN_ACCEPTED = Integer.MAX_VALUE / 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // A missing flag reads as false, so the dialog blocks unless cancellable(true) was set.
        setCancelable(getArguments().getBoolean(ARG_CANCELLABLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // -1 means the default layout.
        int layoutResId = args.getInt(ARG_LAYOUT_RES_ID, -1);
        // A custom layout must contain every full_screen_dialog_* id used below.
        View view = inflater.inflate(layoutResId != -1 ? layoutResId : R.layout.dialog_full_screen, container, false);

        // Colors default to 0, which is fully transparent, when the builder did not set them.
        view.findViewById(R.id.full_screen_dialog_root).setBackgroundColor(args.getInt(ARG_BACKGROUND_COLOR));
        ((ImageView) view.findViewById(R.id.full_screen_dialog_icon)).setImageResource(args.getInt(ARG_ICON_RES_ID));

        TextView message = (TextView) view.findViewById(R.id.full_screen_dialog_message);
        message.setText(args.getString(ARG_MESSAGE));
        message.setTextColor(args.getInt(ARG_MESSAGE_TEXT_COLOR));

        Button button = (Button) view.findViewById(R.id.full_screen_dialog_button);
        String buttonTitle = args.getString(ARG_BUTTON_TITLE);
        button.setText(buttonTitle != null ? buttonTitle : getString(R.string.announcement_default_button));
        button.setTextColor(args.getInt(ARG_BUTTON_TEXT_COLOR));
        button.setBackgroundColor(args.getInt(ARG_BUTTON_BACKGROUND_COLOR));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the URI is opened, so the announcement counts as accepted even when
                // nothing can open the URI. With no id, the key ends in "null".
                SharedPreferencesHelper.saveIntValue(getActivity(), "dialogShown" + args.getString(ARG_ID),
                        TIMES_SHOWN_WHEN_ACCEPTED);
                String uri = args.getString(ARG_URI);
                // An empty or missing URI makes the button only record the acceptance.
                if (uri != null && !uri.equals("")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    } catch (ActivityNotFoundException e) {
                        // The failure is logged and the dialog goes on, so a cancellable dialog
                        // still closes.
                        Timber.w(e, "Nothing can open the announcement's uri " + uri);
                    }
                }
                // A blocking announcement stays on the screen.
                if (isCancelable()) {
                    dismiss();
                }
            }
        });
        return view;
    }

    public static class Builder {

        private final Bundle mArgs = new Bundle();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder id(String id) {
            mArgs.putString(ARG_ID, id);
            return this;
        }

        public Builder message(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder uri(String uri) {
            mArgs.putString(ARG_URI, uri);
            return this;
        }

        public Builder fullScreenDialogBackgroundColor(int color) {
            mArgs.putInt(ARG_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder cancellable(boolean cancellable) {
            mArgs.putBoolean(ARG_CANCELLABLE, cancellable);
            return this;
        }

        public Builder messageTextColor(int color) {
            mArgs.putInt(ARG_MESSAGE_TEXT_COLOR, color);
            return this;
        }

        public Builder actionButtonTextColor(int color) {
            mArgs.putInt(ARG_BUTTON_TEXT_COLOR, color);
            return this;
        }

        public Builder actionButtonBackgroundColor(int color) {
            mArgs.putInt(ARG_BUTTON_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder iconResId(int iconResId) {
            mArgs.putInt(ARG_ICON_RES_ID, iconResId);
            return this;
        }

        public Builder buttonTitle(String buttonTitle) {
            mArgs.putString(ARG_BUTTON_TITLE, buttonTitle);
            return this;
        }

        public Builder layoutResId(int layoutResId) {
            mArgs.putInt(ARG_LAYOUT_RES_ID, layoutResId);
            return this;
        }

        public DialogFullScreen build() {
            DialogFullScreen dialog = new DialogFullScreen();
            // The built dialog gets a copy, so builder calls made after build() don't reach
            // dialogs already built.
            dialog.setArguments(new Bundle(mArgs));
            return dialog;
        }
    }
}
