/*
 * Thanks the user after a dispatch rating and chooses its content by the rating value. Each show
 * method sets the title, message and buttons and then calls show itself, so callers need no
 * separate show call.
 */
package com.lorrenix.subscriber.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.utils.ResourcesUtil;

public class RateSuccessDialog extends SuperPopupDialog {

    public RateSuccessDialog(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        setIcon(R.drawable.ic_dialog_checked);
        // The size is applied in pixels, matching the pixel value read from the dimension
        // resource.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.header_2_font));
        hideCancelButton();
    }

    public void show(int rating) {
        // Only exactly 5 gets the share prompt; a rating of 4, or any other value, gets the plain
        // thank-you.
        if (rating == 5) {
            show5StarRating();
        } else {
            showThankYou();
        }
    }

    public void showAlreadyRated() {
        // Only the title changes; the message and buttons keep whatever the layout or an earlier
        // call set.
        setTitle(R.string.drs_title_already_rated);
        show();
    }

    public void show5StarRating() {
        setTitle(R.string.drs_title_5_star);
        setMessage(R.string.drs_message_5_star);
        setActionButton(R.string.share_my_review, dialog -> {
            AndroidActions.openUrl(getContext(),
                    "https://search.google.com/local/writereview?placeid=PLACE_ID_PLACEHOLDER");
            dismiss();
        });
        setTextButton(R.string.no_thank_you, dialog -> {
            dismiss();
        });
        show();
    }

    public void showThankYou() {
        setTitle(R.string.drs_title);
        tvMessage.setVisibility(View.GONE);
        setActionButton(R.string.done, dialog -> {
            dismiss();
        });
        btnText.setVisibility(View.GONE);
        show();
    }
}
