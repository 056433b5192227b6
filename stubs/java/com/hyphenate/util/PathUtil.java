package com.hyphenate.util;

import android.content.Context;

import java.io.File;

/** Part of the IM SDK stand-in: where the SDK keeps media files, under the app's files directory. */
public final class PathUtil {
    private static final PathUtil INSTANCE = new PathUtil();
    private File root;

    public static PathUtil getInstance() {
        return INSTANCE;
    }

    public void initDirs(Context context) {
        root = new File(context.getFilesDir(), "hyphenate");
    }

    public File getImagePath() {
        return dir("image");
    }

    public File getVideoPath() {
        return dir("video");
    }

    private File dir(String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }
}
