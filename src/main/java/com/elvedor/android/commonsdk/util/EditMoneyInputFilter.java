/*
 * Filters each edit to a money text field so that the text stays a decimal with at most
 * pointerLength digits after the point and a value no higher than maxValue. The filter returns ""
 * to refuse an edit and otherwise returns the text to put in place of the edited range. When a
 * deletion would leave the point with no digit in front of it, the filter returns "0" to fill that
 * place.
 */
package com.elvedor.android.commonsdk.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditMoneyInputFilter implements InputFilter {
    private static final int MAX_VALUE = 500;
    /**
     * Default count of digits allowed after the point.
     */
    private static final int POINTER_LENGTH = 2;
    private static final String POINTER = ".";
    private long maxValue;//限制的最大值
    Pattern pattern;//输入的内容只能是数字或小数点
    private int pointerLength;

    public EditMoneyInputFilter() {
        this(MAX_VALUE);
    }

    public EditMoneyInputFilter(long maxValue) {
        this(maxValue, POINTER_LENGTH);
    }

    public EditMoneyInputFilter(long maxValue, int pointerLength) {
        this.maxValue = maxValue;
        this.pattern = Pattern.compile("([0-9]|\\.)*");
        this.pointerLength = pointerLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input = source.toString();
        String output = dest.toString();
        //删除时，若删掉的是小数点前唯一的整数位，则补0
        if (TextUtils.isEmpty(input)) {
            // Deleting the only digit before the point, as in removing 5 from "5.25", puts "0" in
            // its place and leaves "0.25".
            if (dstart == 0 && output.indexOf(POINTER) == 1) {
                return "0";
            }
            return "";
        }
        Matcher matcher = pattern.matcher(source);
        if (output.contains(POINTER)) {//如果已存在 小数点
            if (!matcher.matches()) {//首先不能是其他字符
                return "";
            }
            if (POINTER.equals(source)) { //已存在小数点的情况下，不能再输入小数点
                return "";
            }
            //如果已存在小数位，不能超过限制位数
            int index = output.indexOf(POINTER);
            // With "3.14" the point is at index 1, and 4 - 1 = 3 exceeds 2, so a digit typed after
            // the point is refused while a digit typed before it still goes in.
            if (output.trim().length() - index > pointerLength) {
                if (dstart > index) {
                    return "";
                }
            }
        } else { //如果不存在 小数点
            if (!matcher.matches()) { //首先不能是其他字符
                return "";
            }
            if (POINTER.equals(source)) {
                if (dstart == 0) {
                    // A point typed at the start becomes "0.", so a value like ".5" never appears;
                    // this return also skips the maximum check below.
                    return "0.";
                }
            }
            if ("0".equals(source) && dstart == 0) {//开头不能输入0
                return "";
            }
        }
        // This is the value the text would have after the insert. For example, "49" plus "9" gives
        // 499, which is accepted under the default 500.
        // Pasted text can still hold several points, such as "1.2.3"; it is refused.
        double newValue;
        try {
            newValue = Double.parseDouble(output.substring(0, dstart) + input + output.substring(dstart, output.length()));
        } catch (NumberFormatException e) {
            return "";
        }
        //判断最大值
        if (newValue > maxValue) {
            // Returning the replaced range in place of the input leaves the field unchanged.
            return dest.subSequence(dstart, dend);
        }
        return dest.subSequence(dstart, dend) + input;
    }
}
