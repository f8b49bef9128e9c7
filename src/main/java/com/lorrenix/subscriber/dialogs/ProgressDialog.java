/*
 * Shows a popup with only a circular progress indicator and no cancel button, inserted at index 1
 * of llContentContainer, after its first child.
 */
package com.lorrenix.subscriber.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lorrenix.subscriber.R;

public class ProgressDialog extends SuperPopupDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        hideCancelButton();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_circular_progress, llContentContainer, false);
        llContentContainer.addView(view, 1);
    }
}
