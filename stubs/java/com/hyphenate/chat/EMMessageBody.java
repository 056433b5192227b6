package com.hyphenate.chat;

/** Part of the IM SDK stand-in: the content of a message (text, command, image or file). */
public abstract class EMMessageBody {
}
