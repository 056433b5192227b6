/*
 * Image view that shows a result icon chosen from a status string matched against StatusDialogType
 * constant names.
 */
package com.elvedor.android.commonres.ui.dialog;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import com.elvedor.android.commonres.R;
import com.elvedor.android.commonsdk.event.StatusDialogType;

public class StatusView extends AppCompatImageView {

    public StatusView(Context context, String status) {
        super(context);
        init(status);
    }

    /**
     * Matching is exact and case-sensitive against success, error and info. Any other string
     * leaves the view without an image, and a null status throws.
     */
    private void init(String status) {
        if (status.equals(StatusDialogType.success.name())) {
            setImageResource(R.drawable.ic_result_success);
        } else if (status.equals(StatusDialogType.error.name())) {
            setImageResource(R.drawable.ic_result_error);
        } else if (status.equals(StatusDialogType.info.name())) {
            setImageResource(R.drawable.ic_result_info);
        }
    }
}
