// Stand-in for rey material's DatePickerDialog (the library can't be had here): a dialog with the
// framework DatePicker, starting on today.
package com.rey.material.app;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends Dialog {

    public static class Builder extends Dialog.Builder {
        @Override
        View onBuildContent(Context context) {
            return new DatePicker(context);
        }

        @Override
        Dialog onBuild(Context context, View content) {
            return new DatePickerDialog(context, (DatePicker) content);
        }
    }

    private final DatePicker picker;

    DatePickerDialog(Context context, DatePicker picker) {
        super(context);
        this.picker = picker;
    }

    /** The chosen day at midnight, local time, in milliseconds. */
    public long getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }
}
