/*
 * Wraps an optional TextWatcher. When byteLength is positive, it trims newly typed characters so
 * the UTF-8 byte count of the EditText text stays under byteLength, and it forwards every callback
 * to the wrapped watcher.
 */
package com.elvedor.android.commonres.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

/**
 * 被允许输入字节数限制的TextWatcher
 */
public class ByteLimitWatcher implements TextWatcher {

	private EditText editText;
	private TextWatcher watcher;
	//允许输入的字节数
	private int byteLength;

	public ByteLimitWatcher(EditText editText, TextWatcher watcher,
							int byteLength) {
		this.editText = editText;
		this.watcher = watcher;
		// A zero or negative limit is stored as 0, which turns trimming off.
		this.byteLength = byteLength <= 0 ? 0 : byteLength;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (watcher != null) {
			watcher.beforeTextChanged(s, start, count, after);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s!=null){
			String tmp = s.toString();
			if (count > 0) {
				try {
					if (byteLength > 0) {
						int index = count;
						// 逐个去掉新输入的字符，直到字节数低于限制
						while (true) {
							// Keeps the first index inserted characters and everything after the
							// insert. With five characters inserted, index 5 leaves the text
							// unchanged and index 3 drops the last two.
							String content = s.toString().substring(0,
									start + index)
									+ s.toString()
									.substring(start + count);
							String str = content;
							if (str.getBytes("utf-8").length >= byteLength
									&& index > 0) {
								--index;
							} else {
								// The text is replaced only if something was dropped, and the
								// cursor is then placed after the kept characters.
								if (!content.equals(s.toString())) {
									editText.setText(content);
									editText.setSelection(start + index);
								}
								break;
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}
		if (watcher != null) {
			watcher.onTextChanged(s, start, before, count);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (watcher != null) {
			watcher.afterTextChanged(s);
		}
	}

}
