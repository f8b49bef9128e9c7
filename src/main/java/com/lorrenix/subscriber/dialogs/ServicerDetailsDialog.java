/*
 * Fills a dialog with one service provider's details, taken from a Servicer and an optional
 * ServicerMetrics. setData is the entry point. It appends label/value rows to the details
 * container for contact info, tenure, years in business, job count and rating. It then appends up
 * to two review cards to the endorsements container: one picked at random from high-rated
 * endorsements, and one from the provider's own social review. Each row or card is added only when
 * its data passes a check, so any section can be missing. The view fields are looked up once in
 * init, which the constructor runs, and every populate step writes into them.
 */
package com.lorrenix.subscriber.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Constants;
import com.lorrenix.subscriber.entities.Endorsement;
import com.lorrenix.subscriber.entities.Servicer;
import com.lorrenix.subscriber.entities.ServicerMetrics;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.utils.CalendarUtils;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class ServicerDetailsDialog extends Dialog {

    private TextView tvCompanyName;
    private TextView tvEndorsementTitle;
    private ImageView ivCompanyLogo;

    /**
     * vgDetails receives the label/value rows. vgEndorsements receives the review cards, and its
     * child count decides whether the endorsement heading is shown.
     */
    private ViewGroup vgLogoContainer;
    private ViewGroup vgDetails;
    private ViewGroup vgEndorsements;

    public ServicerDetailsDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    protected void init() {
        // A window feature must be requested before setContentView, or Android throws. Dropping
        // the title bar leaves the layout's own header as the only heading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_servicer);

        findViewById(R.id.dsd_close).setOnClickListener((view) -> dismiss());

        ivCompanyLogo = (ImageView) findViewById(R.id.dsd_logo);
        tvCompanyName = (TextView) findViewById(R.id.dsd_servicer_name);
        tvEndorsementTitle = (TextView) findViewById(R.id.dsd_endorsement_title);
        vgLogoContainer = (ViewGroup) findViewById(R.id.dsd_logo_container);
        vgDetails = (ViewGroup) findViewById(R.id.dsd_details_container);
        vgEndorsements = (ViewGroup) findViewById(R.id.dsd_endorsement_container);
    }

    /**
     * Rows and cards are appended without clearing the containers, so calling this a second time
     * adds a second set. servicer is dereferenced at once and must be non-null. servicerMetrics
     * may be null, which only leaves out the metric rows. The order of the populate calls is the
     * order in which rows and cards appear.
     */
    public void setData(Servicer servicer, ServicerMetrics servicerMetrics) {
        populateDetails(servicer);
        populateMetrics(servicerMetrics);
        populateEndorsements(servicer);
        populateSocial(servicer);

        // This runs after both review steps because either one may add a card. With zero cards the
        // heading is removed from the layout entirely.
        tvEndorsementTitle.setVisibility((vgEndorsements.getChildCount() > 0) ? View.VISIBLE : View.GONE);
    }

    private void populateDetails(Servicer servicer) {
        tvCompanyName.setText(servicer.getName());

        // TextUtils.isEmpty treats null and "" alike. Glide loads the image asynchronously into
        // the view while the container is shown straight away. With no URL the container's
        // visibility is left as it was.
        if (!TextUtils.isEmpty(servicer.getLogoUrl())) {
            Glide.with(ivCompanyLogo).load(servicer.getLogoUrl()).into(ivCompanyLogo);
            vgLogoContainer.setVisibility(View.VISIBLE);
        }

        // The emptiness check is made on the formatted number. The same formatted string is both
        // displayed and handed to the dialer.
        String phone = StringUtil.formatPhoneNumber(servicer.getPhone());
        if (!TextUtils.isEmpty(phone)) {
            addClickableServicerInfo(getContext().getString(R.string.phone), phone,
                                     (view) -> AndroidActions.dialNumber(getContext(), phone));
        }

        String website = servicer.getWebsite();
        if (!TextUtils.isEmpty(website)) {
            addClickableServicerInfo(getContext().getString(R.string.website), website,
                                     (view) -> AndroidActions.openUrl(getContext(), website));
        }

        // Counts whole years since the servicer's creation date. The row appears only at or above
        // SERVICER_DETAILS_MIN_YEARS, and years_placeholder formats the count into the value text.
        int yearsWithSuperhero = CalendarUtils.getDiffYearsFromNow(servicer.getCreatedAt());
        if (yearsWithSuperhero >= Constants.SERVICER_DETAILS_MIN_YEARS) {
            addServicerInfo(getContext().getString(R.string.time_with_super),
                            getContext().getString(R.string.years_placeholder, yearsWithSuperhero));
        }

        Integer yearEstablished = servicer.getYearEstablished();
        if (yearEstablished != null) {
            // Subtracts the established year from the device's current calendar year. A business
            // established three years before the current year shows 3, counting calendar years
            // rather than elapsed time.
            int establishedYearsAgo = Calendar.getInstance().get(Calendar.YEAR) - yearEstablished.intValue();
            addServicerInfo(getContext().getString(R.string.years_in_business),
                            String.valueOf(establishedYearsAgo));
        }
    }

    private void populateMetrics(ServicerMetrics servicerMetrics) {
        if (servicerMetrics == null) {
            return;
        }

        if (servicerMetrics.getNumberOfDispatches() >= Constants.SERVICER_DETAILS_MIN_DISPATCHES) {
            addServicerInfo(getContext().getString(R.string.total_jobs),
                            String.valueOf(servicerMetrics.getNumberOfDispatches()));
        }

        // The rating is rounded before the zero test, so any average that rounds to 0 hides the
        // row, as an exact 0 does. The value displayed is the rounded one.
        double averageRating = Util.roundToOneDecimal(servicerMetrics.getAverageRating());
        if (averageRating != 0) {
            addServicerInfo(getContext().getString(R.string.rating), String.valueOf(averageRating));
        }
    }

    private void addServicerInfo(String label, String value) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot false lets the row take its layout params from vgDetails without adding it
        // yet. addView below then appends it after any earlier rows.
        View itemView = inflater.inflate(R.layout.item_servicer_info, vgDetails, false);

        ((TextView) itemView.findViewById(R.id.isi_label)).setText(label);
        ((TextView) itemView.findViewById(R.id.isi_value)).setText(value);

        vgDetails.addView(itemView);
    }

    private void addClickableServicerInfo(String label, String value, View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View itemView = inflater.inflate(R.layout.item_servicer_info, vgDetails, false);

        ((TextView) itemView.findViewById(R.id.isi_label)).setText(label);

        TextView tvValue = (TextView) itemView.findViewById(R.id.isi_value);
        int color = ContextCompat.getColor(getContext(), R.color.dodger_blue);
        Spannable spannableValue = new SpannableString(value);
        // Colours the whole value, from index 0 to its length, in dodger_blue. EXCLUSIVE_EXCLUSIVE
        // means text inserted at either edge would not take the colour. Only the value view gets
        // the click listener, not the label.
        spannableValue.setSpan(new ForegroundColorSpan(color), 0, spannableValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvValue.setText(spannableValue);
        tvValue.setOnClickListener(listener);

        vgDetails.addView(itemView);
    }

    private void populateEndorsements(Servicer servicer) {
        // Nothing is added when the wrapper or its list is null. An empty list still reaches
        // getRandomEndorsement, which then returns null.
        if (servicer.getEndorsements() == null || servicer.getEndorsements().getEndorsements() == null) {
            return;
        }
        Endorsement endorsement = getRandomEndorsement(servicer.getEndorsements().getEndorsements());
        if (endorsement != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = inflater.inflate(R.layout.item_servicer_review, vgEndorsements, false);

            ((TextView) itemView.findViewById(R.id.isr_comment)).setText(endorsement.getComment());
            ((TextView) itemView.findViewById(R.id.isr_source)).setText(getContext().getString(
                                              R.string.customer_review_source_placeholder, endorsement.getCity(), endorsement.getState()));
            ((TextView) itemView.findViewById(R.id.isr_rating)).setText(String.valueOf(endorsement.getRating()));
            ((RatingBar) itemView.findViewById(R.id.isr_rating_bar)).setRating(endorsement.getRating());
            // The rating block is made visible only here. Social review cards built from the same
            // layout leave it as inflated.
            itemView.findViewById(R.id.isr_rating_container).setVisibility(View.VISIBLE);

            vgEndorsements.addView(itemView);
        }
    }

    private void populateSocial(Servicer servicer) {
        if (TextUtils.isEmpty(servicer.getReviewComment())) {
            return;
        }
        // When the source is exactly "other", the free-text source takes its place. Either value
        // is passed through StringUtil.capitalizeFirstLetter before it fills
        // social_review_source_placeholder.
        String reviewSource = "other".equals(servicer.getReviewSource()) ?
                        servicer.getReviewSourceOther() :
                        servicer.getReviewSource();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View itemView = inflater.inflate(R.layout.item_servicer_review, vgEndorsements, false);

        ((TextView) itemView.findViewById(R.id.isr_comment)).setText(servicer.getReviewComment());
        ((TextView) itemView.findViewById(R.id.isr_source)).setText(getContext().getString(
                                           R.string.social_review_source_placeholder, StringUtil.capitalizeFirstLetter(reviewSource)));

        vgEndorsements.addView(itemView);
    }

    /**
     * Keeps endorsements rated at least SERVICER_DETAILS_MIN_RATING and returns one of them
     * uniformly at random, or null when none qualify. With three qualifying items, nextInt(3)
     * yields index 0, 1 or 2. A new Random is made on each call, so opening the dialog again can
     * show a different review.
     */
    private Endorsement getRandomEndorsement(List<Endorsement> endorsements) {
        List<Endorsement> endo4andUp = new ArrayList<>();
        for (Endorsement e : endorsements) {
            if (e.getRating() >= Constants.SERVICER_DETAILS_MIN_RATING) {
                endo4andUp.add(e);
            }
        }
        if (endo4andUp.size() == 0) {
            return null;
        }
        return endo4andUp.get(new Random().nextInt(endo4andUp.size()));
    }
}
