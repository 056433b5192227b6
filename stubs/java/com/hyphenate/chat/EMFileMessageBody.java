package com.hyphenate.chat;

import java.io.File;

/** Part of the IM SDK stand-in: a file message's content, a local file and the address it is served from. */
public class EMFileMessageBody extends EMMessageBody {
    private String localUrl;
    private String remoteUrl;
    private final String fileName;

    public EMFileMessageBody(File file) {
        this.localUrl = file.getAbsolutePath();
        this.remoteUrl = file.toURI().toString();
        this.fileName = file.getName();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "file:\"" + fileName + "\"";
    }
}
