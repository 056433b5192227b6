package com.elvedor.android.im.easeui.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import io.galvafen.library.mvp.util.ToastHelper;

import java.io.File;
import java.util.Locale;

/** Opens a downloaded file in another app that views its type, shared through the app's FileProvider. */
public class EaseCompat {

    /** The FileProvider's authority: the package name followed by ".fileprovider". */
    private static String fileProviderAuthority(Activity activity) {
        return activity.getPackageName() + ".fileprovider";
    }

    public static void openFile(File file, Activity activity) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        try {
            Uri uri = FileProvider.getUriForFile(activity, fileProviderAuthority(activity), file);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mimeType == null ? "*/*" : mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // no viewer for the type, or the file lies outside the shared folders
            ToastHelper.toastMessage("没有可以打开此文件的应用");
        }
    }
}
