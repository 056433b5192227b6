/*
 * Downloads the attachment of a file message passed in the intent and shows its progress in a bar.
 * On success it opens the downloaded file and closes; on error it removes the local file, shows a
 * toast and closes. Each status callback switches to the UI thread with runOnUiThread before
 * touching views or finishing.
 */
package com.elvedor.android.im.easeui.ui;

import android.widget.ProgressBar;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.model.EaseCompat;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;

import io.galvafen.library.mvp.util.ToastHelper;

import java.io.File;

public class EaseShowNormalFileActivity extends EaseBaseActivity {

    private ProgressBar progressBar;

    @Override
    public int getLayoutResourceId() {
        return R.layout.ease_activity_show_file;
    }

    @Override
    public void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        EMMessage message = getIntent().getParcelableExtra("msg");
        // A message whose body is not a file body closes the screen at once, and no download
        // starts.
        if (!(message.getBody() instanceof EMFileMessageBody)) {
            finish();
            return;
        }
        // The same local path is opened on success and deleted on error.
        final File file = new File(((EMFileMessageBody) message.getBody()).getLocalUrl());
        // The callback is registered before downloadAttachment so that progress and the final
        // result reach this screen.
        message.setMessageStatusCallback(new EMCallBack() {

            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EaseCompat.openFile(file, EaseShowNormalFileActivity.this);
                        finish();
                    }
                });
            }

            public void onProgress(int progress, String status) {
                // Copied into a final local for the anonymous Runnable.
                final int p = progress;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(p);
                    }
                });

            }

            public void onError(int code, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes any file already at the local path so that a failed download
                        // leaves nothing behind there.
                        if (file != null && file.exists() && file.isFile()) {
                            file.delete();
                        }
                        String st3 = getResources().getString(R.string.Failed_to_download_file);
                        // 400: the file is no longer on the server
                        if (code == 400) {
                            st3 = getResources().getString(R.string.File_expired);
                        }
                        // The SDK error text is appended directly after the localized message,
                        // with no separator.
                        ToastHelper.toastMessage(st3 + error);
                        finish();
                    }
                });
            }
        });
        EMClient.getInstance().chatManager().downloadAttachment(message);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }

}
