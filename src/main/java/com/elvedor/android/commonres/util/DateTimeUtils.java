package com.elvedor.android.commonres.util;

import android.app.FragmentManager;
import android.content.Context;
import android.widget.TextView;

import java.util.Calendar;

import mirko.android.datetimepicker.date.DatePickerDialog;
import mirko.android.datetimepicker.time.TimePickerDialog;

/**
 * Helpers for showing date and time picker dialogs and for formatting and comparing dates and
 * times. A shared Calendar and the public year, month, day, hour and minute fields are filled
 * once, when the class loads. resetDate and the show methods use those stored values, while
 * compairDate and compairTime read a fresh Calendar on each call.
 */
public class DateTimeUtils {

	private static final Calendar mCalendar = Calendar.getInstance();

	/**
	 * These are a snapshot taken at class load and are not updated anywhere in this class; month
	 * is zero-based, as in Calendar.
	 */
	public static int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
	public static int minute = mCalendar.get(Calendar.MINUTE);
	public static int day = mCalendar.get(Calendar.DAY_OF_MONTH);
	public static int month = mCalendar.get(Calendar.MONTH);
	public static int year = mCalendar.get(Calendar.YEAR);
		
	public static void resetDate(Context context, TextView tvDate) {
		StringBuilder str = new StringBuilder();
		// Writes day, one-based month and year, each passed through wrapper and separated by
		// spaces; day 7 with month index 2 gives "07 03 " followed by the year.
		str.append(wrapper(day)).append(" ").append(wrapper(month + 1)).append(" ").append(wrapper(year));
		tvDate.setText(str);
		tvDate.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
	}

	public static String wrapper(int i) {
		// Pads one-digit values with a leading zero: 5 gives "05" and 12 gives "12".
		return i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i);
	}
	
	public static String wrapper24(int i) {
		// Turns a 0–23 hour into 12-hour form: 0 gives 12, 12 gives 12, 15 gives 3 and 9 gives 9.
		if(i == 12) return String.valueOf(i);
		if(i == 0) return String.valueOf(i+12);
		if(i > 12) return String.valueOf(i-12);
		return String.valueOf(i);
	}
	
	public static String wrapper12(int i) {
		// Returns AM for hours 0–11 and PM for 12 and above, each with a leading space.
		if(i == 12) return " PM";
		if(i == 0) return " AM";
		if(i > 12) return " PM";
		return " AM";
	}

	public static void showDatePickerDialog(Context context, FragmentManager fm, String tag,
											DatePickerDialog.OnDateSetListener dateSetListener) {
		// Opens on the date held in mCalendar, which is the date at class load.
		DatePickerDialog dateDialog =
			DatePickerDialog.newInstance(dateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		dateDialog.show(fm, tag);
	}
	
	public static void showTimePickerDialog24h(Context context, FragmentManager fm, String tag,
			TimePickerDialog.OnTimeSetListener timeSetListener) {

		TimePickerDialog timeDialog = TimePickerDialog.newInstance(timeSetListener,
	                mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
		// For a DialogFragment, setCancelable(false) stops dismissal by the back key and by
		// touching outside.
		timeDialog.setCancelable(false);
		timeDialog.show(fm, tag);
	}
	
	public static void showTimePickerDialog12h(Context context, FragmentManager fm, String tag,
			TimePickerDialog.OnTimeSetListener timeSetListener) {

		// Same as the 24-hour version, except that the last argument is false.
		TimePickerDialog timeDialog = TimePickerDialog.newInstance(timeSetListener,
	                mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
		timeDialog.setCancelable(false);
		timeDialog.show(fm, tag);
	}


	/**
	 * 比较给定年月日和当前年月日
	 *
	 * @return 1:给定值>当前值, 0:相等, -1:给定值<当前值
	 */
	public static int compairDate(int inputyear, int inputmonth, int inputday) {
        // Digits join as year, then padded month and day, so month 3 and day 9 end in "0309".
        // Integer order then follows calendar order for years of equal length. inputmonth is
        // compared with the current zero-based Calendar.MONTH value.
        String inputDate = "" + inputyear + wrapper(inputmonth) + wrapper(inputday);
        Calendar now = Calendar.getInstance();
        String currentDate = "" + now.get(Calendar.YEAR) + wrapper(now.get(Calendar.MONTH)) + wrapper(now.get(Calendar.DAY_OF_MONTH));
        if (Integer.parseInt(inputDate) < Integer.parseInt(currentDate))
            return -1;
        else if (Integer.parseInt(inputDate) == Integer.parseInt(currentDate))
            return 0;
        else
            return 1;
    }

	/**
	 * 比较给定时分和当前时分
	 * @param inputhour 24小时制
	 * @return 1:给定值>当前值, 0:相等, -1:给定值<当前值
	 */
	public static int compairTime(int inputhour, int inputminute){
        // Joins the hour with the padded minute, so 9:05 becomes 905 and 14:30 becomes 1430; as
        // integers these follow clock order within one day.
        String inputDate = "" + inputhour + wrapper(inputminute);
        Calendar now = Calendar.getInstance();
        String currentDate = "" + now.get(Calendar.HOUR_OF_DAY) + wrapper(now.get(Calendar.MINUTE));
        if (Integer.parseInt(inputDate) < Integer.parseInt(currentDate))
            return -1;
        else if (Integer.parseInt(inputDate) == Integer.parseInt(currentDate))
            return 0;
        else
            return 1;

    }
}
