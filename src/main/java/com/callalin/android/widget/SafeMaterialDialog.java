/*
 * MaterialDialog whose show catches every Throwable and logs it, so the dialog does not appear and
 * the app does not crash. The Builder is overridden so that build returns this subclass.
 * showGeneralErrorDialog uses it for the standard error dialog.
 */
package com.callalin.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.android.R;

import timber.log.Timber;

public class SafeMaterialDialog extends MaterialDialog {

    public static class Builder extends MaterialDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MaterialDialog build() {
            // Returning the subclass here is what gives every dialog built through this Builder
            // the guarded show.
            return new SafeMaterialDialog(this);
        }
    }

    public static void showGeneralErrorDialog(Context context) {
        new SafeMaterialDialog.Builder(context)
                .title(R.string.oops_title)
                .content(R.string.general_error_message)
                .positiveText(R.string.hook_ok_button)
                .build()
                .show();
    }

    protected SafeMaterialDialog(Builder builder) {
        super(builder);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable t) {
            // Bad-token and dialog exceptions are logged as warnings and everything else as
            // errors; neither is rethrown.
            if (t instanceof WindowManager.BadTokenException
                    || t instanceof DialogException) {
                Timber.w(t, "Bad window token, you cannot show a dialog before an Activity is created or after it's hidden.");
            } else {
                Timber.e(t, "Unknown exception happen when MaterialDialog try to be shown.");
            }
        }
    }
}
