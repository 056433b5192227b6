// Stand-in for the (unserved) mirko datetimepicker library, built on the framework TimePicker.
package mirko.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Dialog that lets the user pick a time of day in 24-hour or 12-hour mode; OK reports it, as an
 * hour of day (0-23), to the {@link OnTimeSetListener}.
 */
public class TimePickerDialog extends DialogFragment {
    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR = "is_24_hour";

    private OnTimeSetListener onTimeSetListener;
    private TimePicker timePicker;

    /** Receives the time chosen with OK. */
    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR_OF_DAY, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putBoolean(KEY_IS_24_HOUR, is24HourMode);
        dialog.setArguments(args);
        dialog.onTimeSetListener = listener;
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The time being edited survives recreation; the listener does not (it is not parcelable).
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(getArguments().getBoolean(KEY_IS_24_HOUR));
        timePicker.setCurrentHour(state.getInt(KEY_HOUR_OF_DAY));
        timePicker.setCurrentMinute(state.getInt(KEY_MINUTE));
        return new AlertDialog.Builder(getActivity())
                .setView(timePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a value still being typed into the picker's text field.
                        timePicker.clearFocus();
                        if (onTimeSetListener != null) {
                            onTimeSetListener.onTimeSet(TimePickerDialog.this,
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (timePicker != null) {
            outState.putInt(KEY_HOUR_OF_DAY, timePicker.getCurrentHour());
            outState.putInt(KEY_MINUTE, timePicker.getCurrentMinute());
        }
    }
}
