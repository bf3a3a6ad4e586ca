// Stand-in for rey material's TimePickerDialog (the library can't be had here): a dialog with the
// framework 24-hour TimePicker, starting on the current time.
package com.rey.material.app;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

public class TimePickerDialog extends Dialog {

    public static class Builder extends Dialog.Builder {
        @Override
        View onBuildContent(Context context) {
            TimePicker picker = new TimePicker(context);
            picker.setIs24HourView(true);
            return picker;
        }

        @Override
        Dialog onBuild(Context context, View content) {
            return new TimePickerDialog(context, (TimePicker) content);
        }
    }

    private final TimePicker picker;

    TimePickerDialog(Context context, TimePicker picker) {
        super(context);
        this.picker = picker;
    }

    public String getFormattedTime(DateFormat format) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return format.format(calendar.getTime());
    }
}
