/*
 * Presents big-expression chat messages. It builds an EaseChatRowBigExpression row and refreshes
 * that same row in place when a message is received. On a bubble tap it first runs the inherited
 * text-presenter handling, then opens EaseShowBigExprActivity with the message's expression path.
 */
package com.elvedor.android.im.easeui.widget.presenter;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.ui.EaseShowBigExprActivity;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRowBigExpression;
import com.hyphenate.chat.EMMessage;

public class EaseChatBigExpressionPresenter extends EaseChatTextPresenter {

	@Override protected EaseChatRow onCreateChatRow(
			Context cxt, EMMessage message, int position, BaseAdapter adapter) {
		return new EaseChatRowBigExpression(cxt, message, position, adapter);
	}

	@Override protected void handleReceiveMessage(EMMessage message) {
		EaseChatRow chatRow = getChatRow();
		chatRow.updateView(message);
	}

	@Override public void onBubbleClick(EMMessage message) {
		super.onBubbleClick(message);
		// The path comes from the "em_expression_path" attribute with null as the default, so a
		// message without that attribute starts the activity with a null "bigExpr" extra.
		String png = message.getStringAttribute("em_expression_path", null);
		Intent intent = new Intent(getContext(), EaseShowBigExprActivity.class);
		intent.putExtra("bigExpr", png);
		getContext().startActivity(intent);
	}
}
