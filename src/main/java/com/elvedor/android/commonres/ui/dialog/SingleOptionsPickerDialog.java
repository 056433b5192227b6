/*
 * Shows a bottom sheet with one wheel of strings and two buttons, and reports choices to an
 * OnWheelDialogListener. newInstance packs the settings into arguments and onCreate copies them
 * into fields. onCreateView inflates the layout, styles the window, fills the wheel and wires the
 * clicks and back key. onStart then pins the window to the bottom at full display width. Until
 * setWheelDialogListener is called, button clicks and wheel changes have no effect.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.elvedor.android.commonres.R;
import com.elvedor.android.commonres.widget.WheelView;

import io.galvafen.library.mvp.util.UIUtils;

/**
 * Bottom sheet with one wheel picker and two buttons. All settings go through the argument
 * Bundle, so the fragment can rebuild them when it is recreated.
 */
public class SingleOptionsPickerDialog extends DialogFragment {
    private static final String DIALOG_OPTIONS = "dialog_options";
    private static final String DIALOG_LEFT = "dialog_left";
    private static final String DIALOG_RIGHT = "dialog_right";
    private static final String DIALOG_BACK = "dialog_back";
    private static final String DIALOG_CANCELABLE = "dialog_cancelable";
    private static final String DIALOG_CANCELABLE_TOUCH_OUT_SIDE = "dialog_cancelable_touch_out_side";

    /**
     * Copied from the arguments in onCreate; setSubView and the key listener read them later in
     * onCreateView.
     */
    private String[] dialogOptions;
    private String dialogLeft;
    private String dialogRight;
    private boolean isBack;
    private boolean isCancelable;
    private boolean isCancelableTouchOutSide;
    /**
     * Set by initView; the rest of onCreateView uses them, so initView has to run first.
     */
    private View view;
    private TextView tvLeft;
    private TextView tvRight;
    private WheelView WheelView_single;
    /**
     * The last string passed to onValueChanged, which lets repeated values be skipped.
     */
    private String oldWheelValue = "";

    private OnWheelDialogListener onWheelDialogListener;

    /**
     * Uses the shared cancel and ok strings as labels, and sets the back, cancelable and
     * touch-outside flags all to true.
     */
    public static SingleOptionsPickerDialog newInstance(@NonNull String[] options) {
        return newInstance(options,
                UIUtils.getString(R.string.common_cancel),
                UIUtils.getString(R.string.common_ok),
                true, true, true);
    }

    public static SingleOptionsPickerDialog newInstance(@NonNull String[] options,
                                                        String left,
                                                        String right,
                                                        boolean isBack,
                                                        boolean isCancelable,
                                                        boolean isCancelableTouchOutSide) {
        SingleOptionsPickerDialog fragment = new SingleOptionsPickerDialog();
        Bundle args = new Bundle();
        args.putStringArray(DIALOG_OPTIONS, options);
        args.putString(DIALOG_LEFT, left);
        args.putString(DIALOG_RIGHT, right);
        args.putBoolean(DIALOG_BACK, isBack);
        args.putBoolean(DIALOG_CANCELABLE, isCancelable);
        args.putBoolean(DIALOG_CANCELABLE_TOUCH_OUT_SIDE, isCancelableTouchOutSide);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs once the window holds its content; the height stays at its current attribute value, and
     * only the width becomes the display width.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(null != getDialog().getWindow()){
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setLayout(UIUtils.getDisplayWidth(), getDialog().getWindow().getAttributes().height);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentStyle);
        // Requires arguments to be set, as newInstance does. A missing boolean key reads as false,
        // so every flag is then off.
        Bundle bundle = getArguments();
        dialogOptions = bundle.getStringArray(DIALOG_OPTIONS);
        dialogLeft = bundle.getString(DIALOG_LEFT);
        dialogRight = bundle.getString(DIALOG_RIGHT);
        isBack = bundle.getBoolean(DIALOG_BACK, false);
        isCancelable = bundle.getBoolean(DIALOG_CANCELABLE, false);
        isCancelableTouchOutSide = bundle.getBoolean(DIALOG_CANCELABLE_TOUCH_OUT_SIDE, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initView finds the views that setSubView and initEvent use, and
        // setSubView needs the fields that onCreate filled.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.picker_single_options_dialog, null);
        initView();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Written to the window attributes before the dialog is shown, so the bottom slide
        // animation applies when it appears.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogFromBottomAnim;
        // With isCancelable false, back cannot close the dialog whatever isBack says. Touching
        // outside only closes it when both flags allow it.
        getDialog().setCancelable(isCancelable);
        getDialog().setCanceledOnTouchOutside(isCancelableTouchOutSide);
        setSubView();
        initEvent();
        return view;
    }

    private void initView() {
        tvLeft = view.findViewById(R.id.tv_wheel_dialog_left);
        tvRight = view.findViewById(R.id.tv_wheel_dialog_right);
        WheelView_single = view.findViewById(R.id.WheelView_single);
    }

    private void setSubView() {
        tvLeft.setText(dialogLeft);
        tvRight.setText(dialogRight);
        // The options become the wheel's displayed values; the helpers below map the wheel value
        // back into this array.
        WheelView_single.refreshByNewDisplayedValues(dialogOptions);
        // The wheel stops at the first and last option instead of wrapping around.
        WheelView_single.setWrapSelectorWheel(false);
        WheelView_single.setDividerColor(UIUtils.getColor(R.color.common_hair_line_color));
        WheelView_single.setSelectedTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_single.setNormalTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_single.setOnValueChangedListener(valueChangeListener);
    }

    private void initEvent() {
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only report; neither button dismisses the dialog, so the listener has to
                // call dismiss itself.
                if (null != onWheelDialogListener) {
                    onWheelDialogListener.onClickLeft(getWheelValue(), getWheelPosition());
                }
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onWheelDialogListener) {
                    onWheelDialogListener.onClickRight(getWheelValue(), getWheelPosition());
                }
            }
        });
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Returning true consumes back, which keeps the dialog open. Returning false
                    // lets the dialog handle back as its cancelable setting allows.
                    return isBack;
                }
                return false;
            }
        });
    }

    /**
     * The same string the position below indexes, so a listener gets a matching pair.
     */
    private String getWheelValue() {
        String[] displayedValues = WheelView_single.getDisplayedValues();
        // Value minus min value is a zero-based index. With no displayed values the result is null.
        return null == displayedValues ? null : displayedValues[WheelView_single.getValue() - WheelView_single.getMinValue()];
    }

    /**
     * Same offset as getWheelValue: with min value 1 and value 3, the position is 2 and names the
     * third option.
     */
    private int getWheelPosition() {
        return WheelView_single.getValue() - WheelView_single.getMinValue();
    }

    // 向activity或fragment中注册监听器
    public void setWheelDialogListener(OnWheelDialogListener onWheelDialogListener) {
        // Not saved in the arguments, so after the fragment is recreated it is null until the
        // owner sets it again.
        this.onWheelDialogListener = onWheelDialogListener;
    }

    // wheelDialog回调监听器
    public interface OnWheelDialogListener {
        /**
         * The value is the displayed string, or null without displayed values. The position is a
         * zero-based index.
         */
        void onValueChanged(String value);
        /**
         * Called when the left button is clicked, with the current value and position.
         */
        void onClickLeft(String value, int position);
        /**
         * Called when the right button is clicked, with the current value and position.
         */
        void onClickRight(String value, int position);
    }

    /**
     * Fires on each wheel step but reports only a changed string. For example, options
     * {"A","A","B"} moving from index 0 to 1 report nothing, and moving on to 2 reports "B".
     */
    private WheelView.OnValueChangeListener valueChangeListener = new WheelView.OnValueChangeListener() {
        @Override
        public void onValueChange(WheelView picker, int oldVal, int newVal) {
            String[] displayedValues = WheelView_single.getDisplayedValues();
            // Returning here leaves oldWheelValue untouched, so changes made while no listener is
            // set are never recorded.
            if (null == displayedValues || null == onWheelDialogListener) {
                return;
            }
            // newVal minus the min value is the index into the displayed values, the same offset
            // getWheelPosition uses.
            String newWheelValue = displayedValues[newVal - WheelView_single.getMinValue()];
            if (!oldWheelValue.equals(newWheelValue)) {
                oldWheelValue = newWheelValue;
                onWheelDialogListener.onValueChanged(newWheelValue);
            }
        }
    };
}
