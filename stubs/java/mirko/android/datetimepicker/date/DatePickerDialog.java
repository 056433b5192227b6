// Stand-in for the (unserved) mirko datetimepicker library, built on the framework DatePicker.
package mirko.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Dialog that lets the user pick a date; OK reports it to the {@link OnDateSetListener}.
 * Months are zero-based, as in {@link java.util.Calendar}.
 */
public class DatePickerDialog extends DialogFragment {
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener onDateSetListener;
    private DatePicker datePicker;

    /** Receives the date chosen with OK. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        dialog.onDateSetListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The date being edited survives recreation; the listener does not (it is not parcelable).
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        datePicker = new DatePicker(getActivity());
        datePicker.init(state.getInt(KEY_YEAR), state.getInt(KEY_MONTH), state.getInt(KEY_DAY), null);
        return new AlertDialog.Builder(getActivity())
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a value still being typed into the picker's text field.
                        datePicker.clearFocus();
                        if (onDateSetListener != null) {
                            onDateSetListener.onDateSet(DatePickerDialog.this, datePicker.getYear(),
                                    datePicker.getMonth(), datePicker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (datePicker != null) {
            outState.putInt(KEY_YEAR, datePicker.getYear());
            outState.putInt(KEY_MONTH, datePicker.getMonth());
            outState.putInt(KEY_DAY, datePicker.getDayOfMonth());
        }
    }
}
