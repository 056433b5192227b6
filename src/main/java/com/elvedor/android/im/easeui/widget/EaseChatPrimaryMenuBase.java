/*
 * Abstract base for the chat input bar. It keeps the hosting Activity, a soft-input manager and
 * the listener that subclasses notify, and it hides or shows the keyboard through KeyboardUtils.
 * Every constructor requires the context to be an Activity. The nested listener interface holds
 * the callbacks for send, gallery, camera, red packet, edit-box clicks, typing, and showing or
 * hiding the voice and emoji panels.
 */
package com.elvedor.android.im.easeui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import io.galvafen.library.mvp.util.KeyboardUtils;

/**
 * 聊天界面的输入部分，包括文字,语音,更多的输入方式
 */
public abstract class EaseChatPrimaryMenuBase extends RelativeLayout {
	protected Activity activity;
	/**
	 * May stay null; EaseChatPrimaryMenu checks it before each callback.
	 */
	protected EaseChatPrimaryMenuListener listener;
	protected InputMethodManager inputManager;

	public EaseChatPrimaryMenuBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public EaseChatPrimaryMenuBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EaseChatPrimaryMenuBase(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The cast throws ClassCastException if the view is created with a context that is not an
		// Activity, such as a ContextThemeWrapper.
		this.activity = (Activity) context;
		inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Passing null silences all later callbacks.
	 */
	public void setChatPrimaryMenuListener(EaseChatPrimaryMenuListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 隐藏键盘
	 */
	public void hideKeyboard() {
		KeyboardUtils.hideSoftInput(activity);
	}

	/**
	 * 唤起键盘
	 */
	public void showKeyboard() {
		KeyboardUtils.showSoftInput(activity);
	}

	public abstract void openInputMenu();

	public abstract void closeInputMenu(String closeHint);

	public abstract EditText getEditText();

	public abstract void onEmojiconInputEvent(CharSequence emojiContent);

	public abstract void onEmojiconDeleteEvent();

	/**
	 * more menu was hided
	 */
	public abstract void onExtendMenuContainerHide();

	public abstract void onTextInsert(CharSequence text);

	public static interface EaseChatPrimaryMenuListener {
		void onSendBtnClicked(String content);

		/**
		 * 打开相册
		 */
		void onOpenModeGallery();

		/**
		 * 打开拍照
		 */
		void onOpenModeCamera();
		
		/**
		 * 打开红包
		 */
		void onOpenModeRedPacket();

		/**
		 * 点击输入框
		 */
		void onEditTextClicked();

		/**
		 * Carries the same arguments as TextWatcher.onTextChanged.
		 */
		void onTyping(CharSequence s, int start, int before, int count);

		/**
		 * 显示语音图标按钮
		 */
		void showModeVoice();

		/**
		 * 隐藏语音图标按钮
		 */
		void hideModeVoice();

		/**
		 * 显示表情图标按钮
		 */
		void showEmojiconMenu();

		/**
		 * 隐藏表情图标按钮
		 */
		void hideEmojiconMenu();
	}
}
