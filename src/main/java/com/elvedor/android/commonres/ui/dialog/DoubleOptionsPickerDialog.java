/*
 * Bottom-anchored dialog with two side-by-side wheels of string options and two text buttons.
 * newInstance packs the options, button labels and three flags into the arguments bundle, and
 * onCreate unpacks them. onCreateView then inflates the layout, looks up the views, fills the
 * wheels and wires the listeners, in that order. Button clicks report the selected text and
 * zero-based index of both wheels to the registered OnWheelDialogListener, and wheel scrolls
 * report each newly selected text. The listener is a plain field rather than an argument, so it
 * has to be set again if the framework recreates the fragment.
 */
package com.elvedor.android.commonres.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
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

public class DoubleOptionsPickerDialog extends DialogFragment {
    /**
     * Bundle keys shared by newInstance and onCreate, so each value is written and read under the
     * same constant.
     */
    private static final String DIALOG_LEFT_OPTIONS = "dialog_left_options";
    private static final String DIALOG_RIGHT_OPTIONS = "dialog_right_options";
    private static final String DIALOG_LEFT = "dialog_left";
    private static final String DIALOG_RIGHT = "dialog_right";
    private static final String DIALOG_BACK = "dialog_back";
    private static final String DIALOG_CANCELABLE = "dialog_cancelable";
    private static final String DIALOG_CANCELABLE_TOUCH_OUT_SIDE = "dialog_cancelable_touch_out_side";

    private String[] dialogLeftOptions;
    private String dialogLeft;
    private String[] dialogRightOptions;
    private String dialogRight;
    private boolean isBack;
    private boolean isCancelable;
    private boolean isCancelableTouchOutSide;
    private View view;
    private TextView tvLeft;
    private TextView tvRight;
    private WheelView WheelView_left;
    private WheelView WheelView_right;
    /**
     * Last text passed to each changed callback, kept so that a scroll ending on the same text
     * does not notify the listener again.
     */
    private String oldLeftWheelValue = "";
    private String oldRightWheelValue = "";

    private OnWheelDialogListener onWheelDialogListener;

    /**
     * Shortcut that uses the common cancel and OK strings as the left and right labels and sets
     * all three flags to true.
     */
    public static DoubleOptionsPickerDialog newInstance(@NonNull String[] leftOptions,
                                                        @NonNull String[] rightOptions) {
        return newInstance(leftOptions, rightOptions,
                UIUtils.getString(R.string.common_cancel),
                UIUtils.getString(R.string.common_ok),
                true, true, true);
    }

    public static DoubleOptionsPickerDialog newInstance(@NonNull String[] leftOptions,
                                                        @NonNull String[] rightOptions,
                                                        String left,
                                                        String right,
                                                        boolean isBack,
                                                        boolean isCancelable,
                                                        boolean isCancelableTouchOutSide) {
        // Arguments go into a Bundle instead of fields because the framework restores the bundle
        // when it recreates the fragment.
        DoubleOptionsPickerDialog fragment = new DoubleOptionsPickerDialog();
        Bundle args = new Bundle();
        args.putStringArray(DIALOG_LEFT_OPTIONS, leftOptions);
        args.putStringArray(DIALOG_RIGHT_OPTIONS, rightOptions);
        args.putString(DIALOG_LEFT, left);
        args.putString(DIALOG_RIGHT, right);
        args.putBoolean(DIALOG_BACK, isBack);
        args.putBoolean(DIALOG_CANCELABLE, isCancelable);
        args.putBoolean(DIALOG_CANCELABLE_TOUCH_OUT_SIDE, isCancelableTouchOutSide);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after the dialog window exists; it pins the window to the bottom edge at full
        // display width and keeps the window's current height.
        if(null != getDialog().getWindow()){
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setLayout(UIUtils.getDisplayWidth(), getDialog().getWindow().getAttributes().height);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentStyle);
        // getArguments is assumed non-null, so the fragment must be built through newInstance; a
        // missing boolean key reads as false.
        Bundle bundle = getArguments();
        dialogLeftOptions = bundle.getStringArray(DIALOG_LEFT_OPTIONS);
        dialogRightOptions = bundle.getStringArray(DIALOG_RIGHT_OPTIONS);
        dialogLeft = bundle.getString(DIALOG_LEFT);
        dialogRight = bundle.getString(DIALOG_RIGHT);
        isBack = bundle.getBoolean(DIALOG_BACK, false);
        isCancelable = bundle.getBoolean(DIALOG_CANCELABLE, false);
        isCancelableTouchOutSide = bundle.getBoolean(DIALOG_CANCELABLE_TOUCH_OUT_SIDE, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated with a null parent, so the root view's own layout attributes are
        // not applied and the window size set in onStart governs instead.
        view = inflater.inflate(R.layout.picker_double_options_dialog, null);
        // initView must run before setSubView and initEvent, because both of them use the view
        // fields it assigns.
        initView();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogFromBottomAnim;
        // The two cancel flags decide whether the dialog can be dismissed by cancelling it or by
        // touching outside the panel.
        getDialog().setCancelable(isCancelable);
        getDialog().setCanceledOnTouchOutside(isCancelableTouchOutSide);
        setSubView();
        initEvent();
        return view;
    }

    private void initView() {
        tvLeft = view.findViewById(R.id.tv_wheel_dialog_left);
        tvRight = view.findViewById(R.id.tv_wheel_dialog_right);
        WheelView_left = view.findViewById(R.id.WheelView_left);
        WheelView_right = view.findViewById(R.id.WheelView_right);
    }

    private void setSubView() {
        tvLeft.setText(dialogLeft);
        tvRight.setText(dialogRight);
        WheelView_left.refreshByNewDisplayedValues(dialogLeftOptions);
        // Wrapping is turned off so that each wheel stops at its first and last option instead of
        // looping around.
        WheelView_left.setWrapSelectorWheel(false);
        WheelView_left.setDividerColor(UIUtils.getColor(R.color.common_hair_line_color));
        WheelView_left.setSelectedTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_left.setNormalTextColor(UIUtils.getColor(R.color.common_text_primary));
        // The change listeners are field initializers, so they already exist when this line runs.
        WheelView_left.setOnValueChangedListener(leftValueChangeListener);
        WheelView_right.refreshByNewDisplayedValues(dialogRightOptions);
        WheelView_right.setWrapSelectorWheel(false);
        WheelView_right.setDividerColor(UIUtils.getColor(R.color.common_hair_line_color));
        WheelView_right.setSelectedTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_right.setNormalTextColor(UIUtils.getColor(R.color.common_text_primary));
        WheelView_right.setOnValueChangedListener(rightValueChangeListener);
    }

    /**
     * Replaces the right wheel's options, for example after a left-wheel change. It only works
     * once onCreateView has assigned the wheel field, and it leaves the remembered right value
     * unchanged.
     */
    public void updateRightWheelValues(String[] options) {
        WheelView_right.refreshByNewDisplayedValues(options);
    }

    private void initEvent() {
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pairs are ordered left then right. Clicks with no listener registered do
                // nothing, and neither button dismisses the dialog in this code.
                if (null != onWheelDialogListener) {
                    onWheelDialogListener.onClickLeft(new Pair<>(getLeftWheelValue(), getRightWheelValue()), new Pair<>(getLeftWheelPosition(), getRightWheelPosition()));
                }
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onWheelDialogListener) {
                    onWheelDialogListener.onClickRight(new Pair<>(getLeftWheelValue(), getRightWheelValue()), new Pair<>(getLeftWheelPosition(), getRightWheelPosition()));
                }
            }
        });
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so when isBack is true a back press does
                // not close the dialog; key-up events and other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return isBack;
                }
                return false;
            }
        });
    }

    /**
     * The wheel's value is offset by its minimum, so value minus minimum is the array index. For
     * example, with minimum 1 and value 4 the method returns the option at index 3. It returns
     * null when the wheel has no displayed values.
     */
    private String getLeftWheelValue() {
        String[] displayedValues = WheelView_left.getDisplayedValues();
        return null == displayedValues ? null : displayedValues[WheelView_left.getValue() - WheelView_left.getMinValue()];
    }

    private String getRightWheelValue() {
        String[] displayedValues = WheelView_right.getDisplayedValues();
        return null == displayedValues ? null : displayedValues[WheelView_right.getValue() - WheelView_right.getMinValue()];
    }

    /**
     * Zero-based index of the selection, using the same offset as getLeftWheelValue.
     */
    private int getLeftWheelPosition() {
        return WheelView_left.getValue() - WheelView_left.getMinValue();
    }

    private int getRightWheelPosition() {
        return WheelView_right.getValue() - WheelView_right.getMinValue();
    }

    // 向activity或fragment中注册监听器
    public void setWheelDialogListener(OnWheelDialogListener onWheelDialogListener) {
        this.onWheelDialogListener = onWheelDialogListener;
    }

    // wheelDialog回调监听器
    public interface OnWheelDialogListener {
        /**
         * The click callbacks receive the selection of both wheels, while each changed callback
         * receives only the new text of one wheel.
         */
        void onClickLeft(Pair<String, String> values, Pair<Integer, Integer> positions);
        void onClickRight(Pair<String, String> values, Pair<Integer, Integer> positions);
        void onLeftWheelValueChanged(String newVal);
        void onRightWheelValueChanged(String newVal);
    }

    /**
     * Maps the new wheel value to its option text and forwards it only if a listener is set and
     * the text differs from the last one forwarded. Without a listener, the remembered value is
     * not updated either.
     */
    private WheelView.OnValueChangeListener leftValueChangeListener = new WheelView.OnValueChangeListener() {
        @Override
        public void onValueChange(WheelView picker, int oldVal, int newVal) {
            String[] displayedValues = WheelView_left.getDisplayedValues();
            if (null == displayedValues || null == onWheelDialogListener) {
                return;
            }
            String newWheelValue = displayedValues[newVal - WheelView_left.getMinValue()];
            if (!oldLeftWheelValue.equals(newWheelValue)) {
                oldLeftWheelValue = newWheelValue;
                onWheelDialogListener.onLeftWheelValueChanged(newWheelValue);
            }
        }
    };
    /**
     * Same logic as the left listener, tracked in its own remembered value.
     */
    private WheelView.OnValueChangeListener rightValueChangeListener = new WheelView.OnValueChangeListener() {
        @Override
        public void onValueChange(WheelView picker, int oldVal, int newVal) {
            String[] displayedValues = WheelView_right.getDisplayedValues();
            if (null == displayedValues || null == onWheelDialogListener) {
                return;
            }
            String newWheelValue = displayedValues[newVal - WheelView_right.getMinValue()];
            if (!oldRightWheelValue.equals(newWheelValue)) {
                oldRightWheelValue = newWheelValue;
                onWheelDialogListener.onRightWheelValueChanged(newWheelValue);
            }
        }
    };
}
