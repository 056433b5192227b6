/*
 * Shows a bottom-anchored dialog with three WheelView columns and a left and a right text button;
 * each column is filled from its own string array. The newInstance factories pack the arrays, the
 * button labels and three flags into the arguments Bundle. onCreate unpacks them into fields, and
 * onCreateView then inflates the layout, finds the views, applies the window and cancel settings,
 * fills the wheels and wires up the listeners. Each wheel change and each button click reads the
 * current selection of all three wheels and reports it to the optional OnWheelDialogListener.
 * Wheel changes report the displayed strings; clicks report those strings plus the zero-based
 * positions.
 */
package com.elvedor.android.commonres.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvedor.android.commonres.R;
import com.elvedor.android.commonres.widget.WheelView;

import io.galvafen.library.mvp.util.UIUtils;

import kotlin.Triple;

/**
 * 三联选择
 */
public class TripleOptionsPickerDialog extends DialogFragment implements WheelView.OnValueChangeListener {

    /**
     * Keys for the arguments Bundle. newInstance writes each value under one of these keys and
     * onCreate reads it back under the same key, so the two must stay matched.
     */
    private static final String DIALOG_LEFT_OPTIONS             = "dialog_left_options";
    private static final String DIALOG_MIDDLE_OPTIONS           = "dialog_middle_options";
    private static final String DIALOG_RIGHT_OPTIONS            = "dialog_right_options";
    private static final String DIALOG_LEFT                     = "dialog_left";
    private static final String DIALOG_RIGHT                    = "dialog_right";
    private static final String DIALOG_BACK                     = "dialog_back";
    private static final String DIALOG_CANCELABLE               = "dialog_cancelable";
    private static final String DIALOG_CANCELABLE_TOUCH_OUT_SIDE = "dialog_cancelable_touch_out_side";

    /**
     * Views found in initView; they stay null until onCreateView runs, so the value and position
     * getters work only after that.
     */
    private WheelView WheelView_left;
    private WheelView WheelView_middle;
    private WheelView WheelView_right;
    private TextView tvLeft;
    private TextView tvRight;

    /**
     * Copied from the arguments in onCreate. isBack makes the back key be swallowed, and the other
     * two flags feed the dialog's cancel settings.
     */
    private String[] dialogLeftOptions;
    private String[] dialogMiddleOptions;
    private String[] dialogRightOptions;
    private String dialogLeft;
    private String dialogRight;
    private boolean isBack;
    private boolean isCancelable;
    private boolean isCancelableTouchOutSide;

    /**
     * Held only in this field, not in the arguments Bundle; every callback checks it for null, so
     * with no listener set, wheel moves and button clicks report nothing.
     */
    private OnWheelDialogListener onWheelDialogListener;

    /**
     * Root of the inflated layout; initView looks up every child view through it.
     */
    private View view;

    public static TripleOptionsPickerDialog newInstance(
        String[] dialogLeftOptions, String[] dialogMiddleOptions, String[] dialogRightOptions) {

        // Short form: the left and right labels come from the common cancel and ok strings, and
        // back-key blocking, cancelable and cancel-on-outside-touch are all passed as true.
        return newInstance(dialogLeftOptions, dialogMiddleOptions, dialogRightOptions,
            UIUtils.getString(R.string.common_cancel), UIUtils.getString(R.string.common_ok),
            true, true, true);
    }

    public static TripleOptionsPickerDialog newInstance(
        String[] dialogLeftOptions, String[] dialogMiddleOptions, String[] dialogRightOptions,
        String dialogLeft, String dialogRight, boolean isBack, boolean isCancelable, boolean isCancelableTouchOutSide) {

        // Values go through setArguments rather than fields set from outside, so the fragment can
        // be rebuilt from the Bundle; onCreate reads them back.
        TripleOptionsPickerDialog frag = new TripleOptionsPickerDialog();
        Bundle args = new Bundle();
        args.putStringArray(DIALOG_LEFT_OPTIONS, dialogLeftOptions);
        args.putStringArray(DIALOG_MIDDLE_OPTIONS, dialogMiddleOptions);
        args.putStringArray(DIALOG_RIGHT_OPTIONS, dialogRightOptions);
        args.putString(DIALOG_LEFT, dialogLeft);
        args.putString(DIALOG_RIGHT, dialogRight);
        args.putBoolean(DIALOG_BACK, isBack);
        args.putBoolean(DIALOG_CANCELABLE, isCancelable);
        args.putBoolean(DIALOG_CANCELABLE_TOUCH_OUT_SIDE, isCancelableTouchOutSide);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getWindow can return null, in which case no layout change is made; otherwise the window
        // is anchored at the bottom and spans the display width while keeping its current height.
        if (getDialog().getWindow() != null) {
            // 左右充满屏幕
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setLayout(UIUtils.getDisplayWidth(),
                getDialog().getWindow().getAttributes().height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which is why it is done here in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.BaseDialogFragmentStyle);
        Bundle args = getArguments();
        dialogLeftOptions   = args.getStringArray(DIALOG_LEFT_OPTIONS);
        dialogMiddleOptions = args.getStringArray(DIALOG_MIDDLE_OPTIONS);
        dialogRightOptions  = args.getStringArray(DIALOG_RIGHT_OPTIONS);
        dialogLeft          = args.getString(DIALOG_LEFT);
        dialogRight         = args.getString(DIALOG_RIGHT);
        // Missing keys fall back to false, unlike the short newInstance, which passes true for all
        // three flags.
        isBack              = args.getBoolean(DIALOG_BACK, false);
        isCancelable        = args.getBoolean(DIALOG_CANCELABLE, false);
        isCancelableTouchOutSide = args.getBoolean(DIALOG_CANCELABLE_TOUCH_OUT_SIDE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent; initView must run right after this, because setSubView and
        // initEvent use the views it finds.
        view = inflater.inflate(R.layout.picker_triple_options_dialog, null);
        initView();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogFromBottomAnim;
        // Applies the two cancel flags that onCreate read from the arguments.
        getDialog().setCancelable(isCancelable);
        getDialog().setCanceledOnTouchOutside(isCancelableTouchOutSide);
        // Wheels and labels are filled after the window setup, and the click and key listeners are
        // attached last.
        setSubView();
        initEvent();

        return view;
    }

    private void initView() {
        tvLeft   = view.findViewById(R.id.tv_wheel_dialog_left);
        tvRight  = view.findViewById(R.id.tv_wheel_dialog_right);
        WheelView_left   = view.findViewById(R.id.WheelView_left);
        WheelView_middle = view.findViewById(R.id.WheelView_middle);
        WheelView_right  = view.findViewById(R.id.WheelView_right);
    }

    private void setSubView() {
        tvLeft.setText(dialogLeft);
        tvRight.setText(dialogRight);

        // Each wheel takes its own array. Wrapping is turned off, and this dialog is registered as
        // the change listener for all three wheels.
        WheelView_left.refreshByNewDisplayedValues(dialogLeftOptions);
        WheelView_left.setWrapSelectorWheel(false);
        WheelView_left.setDividerColor(UIUtils.getColor(R.color.common_hair_line_color));
        WheelView_left.setSelectedTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_left.setNormalTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_left.setOnValueChangedListener(this);

        WheelView_middle.refreshByNewDisplayedValues(dialogMiddleOptions);
        WheelView_middle.setWrapSelectorWheel(false);
        WheelView_middle.setDividerColor(UIUtils.getColor(R.color.common_hair_line_color));
        WheelView_middle.setSelectedTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_middle.setNormalTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_middle.setOnValueChangedListener(this);

        WheelView_right.refreshByNewDisplayedValues(dialogRightOptions);
        WheelView_right.setWrapSelectorWheel(false);
        WheelView_right.setDividerColor(UIUtils.getColor(R.color.common_hair_line_color));
        WheelView_right.setSelectedTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_right.setNormalTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_right.setOnValueChangedListener(this);

    }

    private void initEvent() {
        // Both buttons send the same data, read at click time: the three displayed strings and the
        // three positions. Neither button dismisses the dialog in this code.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onWheelDialogListener != null) {
                    onWheelDialogListener.onClickLeft(
                        new Triple<>(
                            TripleOptionsPickerDialog.this.getLeftWheelValue(),
                            TripleOptionsPickerDialog.this.getMiddleWheelValue(),
                            TripleOptionsPickerDialog.this.getRightWheelValue()),
                        new Triple<>(
                            TripleOptionsPickerDialog.this.getLeftWheelPosition(),
                            TripleOptionsPickerDialog.this.getMiddleWheelPosition(),
                            TripleOptionsPickerDialog.this.getRightWheelPosition()));
                }
            }
        });

        // Same data as the left button, but delivered through onClickRight.
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onWheelDialogListener != null) {
                    onWheelDialogListener.onClickRight(
                        new Triple<>(
                            TripleOptionsPickerDialog.this.getLeftWheelValue(),
                            TripleOptionsPickerDialog.this.getMiddleWheelValue(),
                            TripleOptionsPickerDialog.this.getRightWheelValue()),
                        new Triple<>(
                            TripleOptionsPickerDialog.this.getLeftWheelPosition(),
                            TripleOptionsPickerDialog.this.getMiddleWheelPosition(),
                            TripleOptionsPickerDialog.this.getRightWheelPosition()));
                }
            }
        });

        // Only ACTION_DOWN of the back key is handled. Returning isBack true consumes it and keeps
        // the dialog open; false lets the normal back handling run, which still depends on
        // isCancelable.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //点击返回事件；屏蔽返回按钮标识：true
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return isBack;
                }
                return false;
            }
        });
    }

    /**
     * 获取当前选项1选项
     *
     * @return
     */
    private String getLeftWheelValue() {
        // The position is the wheel value minus its minimum: minimum 0 and value 2 give
        // display[2]. Returns null when the wheel has no displayed array.
        String[] display = WheelView_left.getDisplayedValues();
        return display == null ? null : display[WheelView_left.getValue() - WheelView_left.getMinValue()];
    }

    /**
     * 获取当前选项2选项
     *
     * @return
     */
    private String getMiddleWheelValue() {
        String[] display = WheelView_middle.getDisplayedValues();
        return display == null ? null : display[WheelView_middle.getValue() - WheelView_middle.getMinValue()];
    }

    /**
     * 获取当前选项3选项
     *
     * @return
     */
    private String getRightWheelValue() {
        String[] display = WheelView_right.getDisplayedValues();
        return display == null ? null : display[WheelView_right.getValue() - WheelView_right.getMinValue()];
    }


    /**
     * Gives the zero-based index used by the value getters; for example, value 5 with minimum 3
     * gives 2.
     */
    private int getLeftWheelPosition() {
        return WheelView_left.getValue() - WheelView_left.getMinValue();
    }

    private int getMiddleWheelPosition() {
        return WheelView_middle.getValue() - WheelView_middle.getMinValue();
    }

    private int getRightWheelPosition() {
        return WheelView_right.getValue() - WheelView_right.getMinValue();
    }

    @Override
    public void onValueChange(WheelView picker, int oldVal, int newVal) {
        // picker, oldVal and newVal are not used. All three wheels are read, so the listener gets
        // the full selection whichever wheel moved.
        String[] leftDisplay   = WheelView_left.getDisplayedValues();
        String[] middleDisplay = WheelView_middle.getDisplayedValues();
        String[] rightDisplay  = WheelView_right.getDisplayedValues();

        // If any wheel has no displayed array, nothing is reported.
        if (leftDisplay == null || rightDisplay == null || middleDisplay == null) {
            return;
        }

        if (onWheelDialogListener != null) {
            onWheelDialogListener.onValueChanged(
                new Triple<>(
                    leftDisplay[WheelView_left.getValue() - WheelView_left.getMinValue()],
                    middleDisplay[WheelView_middle.getValue() - WheelView_middle.getMinValue()],
                    rightDisplay[WheelView_right.getValue() - WheelView_right.getMinValue()]));
        }
    }

    /**
     * The callbacks read this field when they fire, so it can be set before or after the dialog is
     * shown.
     */
    public void setWheelDialogListener(OnWheelDialogListener onWheelDialogListener) {
        this.onWheelDialogListener = onWheelDialogListener;
    }

    /**
     * Callbacks from the dialog: value changes carry only the three strings, while button clicks
     * carry the strings plus zero-based positions.
     */
    public interface OnWheelDialogListener {

        /**
         * 选择监听
         *
         * @param value
         */
        void onValueChanged(Triple<String, String, String> value);

        /**
         * 点击左边
         *
         * @param value
         * @param position
         */
        void onClickLeft(Triple<String, String, String> value, Triple<Integer, Integer, Integer> position);

        /**
         * 点击右边
         *
         * @param value
         * @param position
         */
        void onClickRight(Triple<String, String, String> value, Triple<Integer, Integer, Integer> position);
    }
}
