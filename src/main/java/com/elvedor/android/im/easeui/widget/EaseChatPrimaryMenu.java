/*
 * Builds the chat input bar from its layout and routes its clicks and text edits to the listener
 * kept by the base class. One flag, allActionEnable, is cleared by closeInputMenu and set by
 * openInputMenu; it gates both the click handler and the text watcher, so a closed bar ignores
 * input and shows a status hint in place of the edit box. The voice and emoji buttons are
 * two-state toggles whose state lives in their view tags as "normal" or "active". Opening one
 * resets the other, and both are reset when the edit box gains focus or a media button is pressed.
 */
package com.elvedor.android.im.easeui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvedor.android.im.easeui.R;

public class EaseChatPrimaryMenu extends EaseChatPrimaryMenuBase implements View.OnClickListener {
	private EditText editText;

	/**
	 * While false, clicks are dropped, and the text watcher neither toggles the send button nor
	 * reports typing.
	 */
	private boolean allActionEnable = true;

	private ImageView buttonSetModeVoice;

	private View btn_set_mode_gallery;

	private View btn_set_mode_camera;

	private View btn_set_mode_red_packet;

	private View buttonSend;

	/**
	 * Shown with the closing hint in place of the edit box while the bar is closed.
	 */
	private TextView tvInputStatus;

	private View btn_face_expr;

	private ImageView iv_face_expr;

	public EaseChatPrimaryMenu(Context context) {
		super(context);
		init(context, null);
	}

	public EaseChatPrimaryMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public EaseChatPrimaryMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.ease_widget_chat_primary_menu, this);

		editText = (EditText) findViewById(R.id.et_sendmessage);
		buttonSetModeVoice = (ImageView) findViewById(R.id.btn_set_mode_voice);
		btn_set_mode_gallery = findViewById(R.id.btn_set_mode_gallery);
		btn_set_mode_camera = findViewById(R.id.btn_set_mode_camera);
		btn_set_mode_red_packet = findViewById(R.id.btn_set_mode_red_packet);
		buttonSend = findViewById(R.id.btn_send);
		tvInputStatus = (TextView) findViewById(R.id.tvInputStatus);
		btn_face_expr = findViewById(R.id.btn_face_expr);
		iv_face_expr = (ImageView) findViewById(R.id.iv_face_expr);

		btn_set_mode_red_packet.setOnClickListener(this);
		btn_set_mode_gallery.setOnClickListener(this);
		btn_set_mode_camera.setOnClickListener(this);
		buttonSend.setOnClickListener(this);
		buttonSetModeVoice.setOnClickListener(this);
		btn_face_expr.setOnClickListener(this);
		editText.setOnClickListener(this);

		editText.requestFocus();
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!allActionEnable)
					return;
				// Send is enabled only for non-empty text; clearing the box after a send comes
				// back through here and disables it.
				if (!TextUtils.isEmpty(s)) {
					buttonSend.setEnabled(true);
				} else {
					buttonSend.setEnabled(false);
				}
				// Typing is reported for every change while the bar is open, including the clear
				// after a send.
				if (listener != null)
					listener.onTyping(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Gaining focus drops any open emoji panel or voice mode through
				// onExtendMenuContainerHide.
				if (hasFocus)
					onExtendMenuContainerHide();
			}
		});
	}

	@Override
	public void openInputMenu() {
		// Set before the text is cleared, so the watcher runs for the empty box and reports it.
		allActionEnable = true;
		tvInputStatus.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		editText.setText("");
		editText.requestFocus();
		// The box was just cleared, so this leaves send disabled.
		buttonSend.setEnabled(!TextUtils.isEmpty(editText.getText().toString()));
	}

	@Override
	public void closeInputMenu(String closeHint) {
		// Cleared first so that clicks and text changes are ignored from here on; the hide calls
		// below still notify the listener.
		allActionEnable = false;
		hideKeyboard();
		hideModeFaceExpr();
		hideModeVoice();
		tvInputStatus.setVisibility(View.VISIBLE);
		editText.setVisibility(View.GONE);
		tvInputStatus.setText(closeHint);
		buttonSend.setEnabled(false);
	}

	@Override
	public void onEmojiconInputEvent(CharSequence emojiContent) {
		editText.append(emojiContent);
	}

	@Override
	public void onEmojiconDeleteEvent() {
		if (!TextUtils.isEmpty(editText.getText())) {
			// Simulates a backspace press (action 0 is ACTION_DOWN) so the EditText deletes at the
			// cursor as it would for a keyboard key; an empty box gets no event.
			KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
			editText.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		if (!allActionEnable)
			return;
		int id = v.getId();
		if (id == R.id.btn_send) {
			if (listener != null) {
				// The text is read, then the box is cleared before the callback, and the clear
				// disables send through the watcher. With no listener the click does nothing and
				// the text stays.
				String text = editText.getText().toString();
				editText.setText("");
				listener.onSendBtnClicked(text);
			}
		} else if (id == R.id.btn_set_mode_voice) {
			// forbidden the emojicon
			hideModeFaceExpr();
			// The tag must already hold a value, or equals throws; any value other than "normal"
			// or "active" leaves the mode unchanged.
			if (buttonSetModeVoice.getTag().equals("normal")) {
				showModeVoice();
			} else if (buttonSetModeVoice.getTag().equals("active")) {
				hideModeVoice();
			}
		} else if (id == R.id.btn_set_mode_gallery) {
			// Media buttons hide the keyboard and reset both toggles before handing off to the
			// listener.
			hideKeyboard();
			onExtendMenuContainerHide();

			if (listener != null)
				listener.onOpenModeGallery();

		} else if (id == R.id.btn_set_mode_camera) {
			hideKeyboard();
			onExtendMenuContainerHide();
			if (listener != null)
				listener.onOpenModeCamera();
		} else if (id == R.id.btn_set_mode_red_packet) {
			hideKeyboard();
			onExtendMenuContainerHide();
			if (listener != null)
				listener.onOpenModeRedPacket();
		} else if (id == R.id.btn_face_expr) {
			hideModeVoice();
			if (iv_face_expr.getTag().equals("normal")) {
				showModeFaceExpr();
			} else if (iv_face_expr.getTag().equals("active")) {
				hideModeFaceExpr();
			}
		} else if (id == R.id.et_sendmessage) {
			if (listener != null)
				listener.onEditTextClicked();
		}
	}

	/**
	 * 隐藏语音按钮，切换到键盘
	 */
	protected void hideModeVoice() {
		// Resets the tag and icon and notifies the listener whether or not voice mode was on, so
		// callers can use it as an unconditional reset.
		buttonSetModeVoice.setTag("normal");
		buttonSetModeVoice.setImageResource(R.drawable.ic_menu_chat_voice_normal);
		if (null != listener)
			listener.hideModeVoice();
	}

	/**
	 * 显示语音按钮，切换到语音
	 */
	protected void showModeVoice() {
		// The keyboard is hidden before the listener is told to show voice mode.
		hideKeyboard();

		buttonSetModeVoice.setTag("active");
		buttonSetModeVoice.setImageResource(R.drawable.ic_menu_chat_voice_active);
		if (null != listener)
			listener.showModeVoice();
	}

	/**
	 * 隐藏表情窗口
	 * 
	 */
	private void hideModeFaceExpr() {
		iv_face_expr.setTag("normal");
		iv_face_expr.setImageResource(R.drawable.ic_chat_menu_face_normal);
		if (null != listener)
			listener.hideEmojiconMenu();
	}

	/**
	 * 显示表情窗口
	 * 
	 */
	private void showModeFaceExpr() {
		// The keyboard is hidden before the emoji panel is requested.
		hideKeyboard();

		iv_face_expr.setTag("active");
		iv_face_expr.setImageResource(R.drawable.ic_chat_menu_face_active);
		if (null != listener)
			listener.showEmojiconMenu();
	}

	@Override
	public void onExtendMenuContainerHide() {
		hideModeFaceExpr();
		hideModeVoice();
	}

	@Override
	public void onTextInsert(CharSequence text) {
		// Inserts at the cursor rather than appending, then sets the send button directly; this
		// runs even while the bar is closed, when the watcher skips that step.
		int start = editText.getSelectionStart();
		editText.getEditableText().insert(start, text);
		editText.requestFocus();
		if (TextUtils.isEmpty(editText.getText())) {
			buttonSend.setEnabled(false);
		} else {
			buttonSend.setEnabled(true);
		}
	}

	public void setPressToSpeakRecorderView(EaseVoiceRecorderView voiceRecorderView) {
	}

	@Override
	public EditText getEditText() {
		return editText;
	}

}
