package io.library.android.recyclerview.swipemenu;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

/**
 * One button of a swipe menu: its text, text colour and size, background colour and size in
 * pixels.
 */
public class SwipeMenuItem {

    private CharSequence mText;
    private int mTextColor = Color.BLACK;
    private int mTextSize = 16;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    public SwipeMenuItem(Context context) {
    }

    public CharSequence getText() {
        return mText;
    }

    public SwipeMenuItem setText(CharSequence text) {
        mText = text;
        return this;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public SwipeMenuItem setTextColor(int textColor) {
        mTextColor = textColor;
        return this;
    }

    /**
     * Text size in sp.
     */
    public int getTextSize() {
        return mTextSize;
    }

    public SwipeMenuItem setTextSize(int textSize) {
        mTextSize = textSize;
        return this;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public SwipeMenuItem setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    /**
     * Width in pixels, or a {@link ViewGroup.LayoutParams} constant (default WRAP_CONTENT).
     */
    public int getWidth() {
        return mWidth;
    }

    public SwipeMenuItem setWidth(int width) {
        mWidth = width;
        return this;
    }

    /**
     * Height in pixels, or a {@link ViewGroup.LayoutParams} constant (default MATCH_PARENT).
     */
    public int getHeight() {
        return mHeight;
    }

    public SwipeMenuItem setHeight(int height) {
        mHeight = height;
        return this;
    }
}
