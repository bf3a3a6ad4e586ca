/*
 * Form element handler for a date, a time, or both, selected by the element's mode string and
 * shown as one or two clickable text fields. Each field opens a picker dialog. Confirming stores
 * the pick in date or time and calls setValue, which updates the field text. setValue writes the
 * element value as a date, a space and a time with seconds once every part the mode needs has been
 * picked. Until then the element keeps whatever value it had and the fields show hint text.
 */
package com.callalin.android.fragments.configure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.callalin.android.R;
import com.callalin.android.widget.TextView;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class DateTimeViewHandler extends HookElementViewHandler {

    /**
     * Maps the element's mode strings "Date", "Time" and "DateAndTime" to constants. match is an
     * exact, case-sensitive string comparison.
     */
    private enum DateMode {
        DATE("Date"),
        TIME("Time"),
        DATE_AND_TIME("DateAndTime");

        public boolean match(String mode) {
            return this.mode.equals(mode);
        }

        private String mode;

        DateMode(String mode) {
            this.mode = mode;
        }
    }

    /**
     * Null until the constructor finds a matching mode. The constructor throws
     * HookElementException when none matches, so every built handler has a mode.
     */
    private DateMode mode = null;

    private TextView dateField;
    private TextView timeField;

    /**
     * Null until the user confirms the matching dialog. time is kept as the "HH:mm" text produced
     * by timeFormat.
     */
    private DateTime date = null;
    private String time = null;

    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("YYYY-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public DateTimeViewHandler(Context context, BaseConfigureHookFragment fragment, HookElement element) {
        super(context, fragment, element);

        for (DateMode dm : DateMode.values()) {
            if (dm.match(getElement().getMode())) {
                mode = dm;
                break;
            }
        }

        if (mode == null) {
            throw new HookElementException("DateTime mode not supported");
        }
    }

    /**
     * Formats for display and builds the value from the current picks. In TIME mode, a picked
     * "09:30" becomes "09:30:00". In DATE mode, the date is printed with dateFormat and followed
     * by " 00:00:00".
     */
    private void setValue() {
        if (date != null) {
            dateField.setTextColor(getContext().getResources().getColor(R.color.hook_form_value_color));
            dateField.setText(DateUtils.formatDateTime(getContext(), date.getMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
        }

        if (time != null) {
            timeField.setTextColor(getContext().getResources().getColor(R.color.hook_form_value_color));
            timeField.setText(time);
        }

        // DATE_AND_TIME writes nothing until both parts are picked, so picking only the date
        // updates its field but not the element value.
        switch (mode) {
            case DATE:
                if (date != null) {
                    getElement().setValue(dateFormat.print(date) + " 00:00:00");
                }
                break;
            case TIME:
                if (time != null) {
                    getElement().setValue(time + ":00");
                }
                break;
            case DATE_AND_TIME:
                if (date != null && time != null) {
                    getElement().setValue(dateFormat.print(date) + " " + time + ":00");
                }
                break;
        }
    }

    @Override
    public View getValueView() {
        @SuppressLint("InflateParams")
        View view = View.inflate(getContext(), R.layout.item_hook_element_date_time, null);
        dateField = (TextView) view.findViewById(R.id.date);
        timeField = (TextView) view.findViewById(R.id.time);

        // Both fields start in the hint colour; setValue switches each one to the value colour
        // once it has a pick.
        dateField.setTextColor(getContext().getResources().getColor(R.color.hook_form_hint_color));
        timeField.setTextColor(getContext().getResources().getColor(R.color.hook_form_hint_color));

        if (getElement().getPlaceholder() != null && !getElement().getPlaceholder().isEmpty()) {
            dateField.setText(getElement().getPlaceholder());
            timeField.setText(getElement().getPlaceholder());
        } else {
            dateField.setText(R.string.hook_select_date);
            timeField.setText(R.string.hook_select_time);
        }

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // The picker's date is wrapped in a Joda DateTime so setValue can print it
                        // with dateFormat and read its millis for display.
                        date = new DateTime(dialog.getDate());
                        setValue();
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                }
                        .positiveAction(getContext().getString(R.string.hook_ok_button))
                        .negativeAction(getContext().getString(R.string.hook_cancel_button));

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragment().getFragmentManager(), null);
            }
        });

        timeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog.Builder builder = new TimePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
                        // timeFormat gives 24-hour text such as "14:05", to which setValue appends
                        // ":00".
                        time = dialog.getFormattedTime(timeFormat);
                        setValue();
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                }
                        .positiveAction(getContext().getString(R.string.hook_ok_button))
                        .negativeAction(getContext().getString(R.string.hook_cancel_button));

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragment().getFragmentManager(), null);
            }
        });

        // Only the fields the mode needs are shown; a hidden field can never be tapped, so its
        // part stays null.
        switch (mode) {
            case DATE:
                dateField.setVisibility(View.VISIBLE);
                timeField.setVisibility(View.GONE);
                break;
            case TIME:
                dateField.setVisibility(View.GONE);
                timeField.setVisibility(View.VISIBLE);
                break;
            case DATE_AND_TIME:
                dateField.setVisibility(View.VISIBLE);
                timeField.setVisibility(View.VISIBLE);
                break;
        }

        return view;
    }

}
