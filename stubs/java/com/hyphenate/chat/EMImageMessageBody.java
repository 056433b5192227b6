package com.hyphenate.chat;

import java.io.File;

/** Part of the IM SDK stand-in: an image message's content. */
public class EMImageMessageBody extends EMFileMessageBody {
    public EMImageMessageBody(File imageFile) {
        super(imageFile);
    }

    @Override
    public String toString() {
        return "image:\"" + getFileName() + "\"";
    }
}
