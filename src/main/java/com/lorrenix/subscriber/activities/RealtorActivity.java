/*
 * Shows a real-estate professional's profile, taken from the parcelable passed to open. onCreate
 * binds the views, reads the realtor and fills the views in populateViews, which hides each
 * optional field whose value is empty or null. Phone, email and website go through setLinkText,
 * which makes them tappable links. Each social button keeps its URL in its view tag, which
 * onSocialButtonClicked reads back; that method is public and takes a View, the form
 * android:onClick uses, and nothing here sets a listener.
 */
package com.lorrenix.subscriber.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.RealEstatePro;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

public class RealtorActivity extends CollapsingToolbarActivity {

    private RealEstatePro realtor;

    private ImageView ivAvatar;
    private TextView tvRealtorName;
    private TextView tvCompanyName;
    private TextView tvPhone;
    private TextView tvEmail;
    private TextView tvWebsite;
    private View btnFacebook;
    private View btnLinkedIn;
    private View btnTwitter;

    public static void open(Context context, RealEstatePro realtor) {
        Intent intent = new Intent(context, RealtorActivity.class);
        intent.putExtra("realtor", realtor);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtor);
        setupToolbar(R.string.my_realtor);
        initViews();

        // The realtor must be read before populateViews, which dereferences it without a null
        // check.
        realtor = getIntent().getParcelableExtra("realtor");
        populateViews();
    }

    private void initViews() {
        ivAvatar = findViewById(R.id.ar_avatar);
        tvRealtorName = findViewById(R.id.ar_realtor_name);
        tvCompanyName = findViewById(R.id.ar_company_name);
        tvPhone = findViewById(R.id.ar_phone);
        tvEmail = findViewById(R.id.ar_email);
        tvWebsite = findViewById(R.id.ar_website);
        btnFacebook = findViewById(R.id.ar_facebook);
        btnLinkedIn = findViewById(R.id.ar_linked_in);
        btnTwitter = findViewById(R.id.ar_twitter);
    }

    private void populateViews() {
        // With no avatar URL, Glide is skipped and ivAvatar keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(realtor.getAvatarUrl())) {
            Glide.with(this).load(realtor.getAvatarUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(ivAvatar);
        }
        tvRealtorName.setText(realtor.getFullName());
        // A missing company hides the company line instead of showing blank text.
        if (realtor.getCompany() != null) {
            tvCompanyName.setText(realtor.getCompany().getName());
        } else {
            tvCompanyName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(realtor.getPhone())) {
            // The number is formatted before it is linkified, so the link covers the formatted
            // text.
            setLinkText(tvPhone, StringUtil.formatPhoneNumber(realtor.getPhone()));
        } else {
            tvPhone.setVisibility(View.GONE);
        }
        // Email and website need no check of their own, because setLinkText hides the view when
        // the text is empty.
        setLinkText(tvEmail, realtor.getEmail());
        setLinkText(tvWebsite, realtor.getWebsite());
        if (!TextUtils.isEmpty(realtor.getFacebookUrl())) {
            // Only a button with a URL gets a tag; buttons without one are hidden, so they cannot
            // be clicked with a null tag.
            btnFacebook.setTag(realtor.getFacebookUrl());
        } else {
            btnFacebook.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(realtor.getLinkedInUrl())) {
            btnLinkedIn.setTag(realtor.getLinkedInUrl());
        } else {
            btnLinkedIn.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(realtor.getTwitterUrl())) {
            btnTwitter.setTag(realtor.getTwitterUrl());
        } else {
            btnTwitter.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility is set in both branches, so the result does not depend on the view's layout
     * state. Linkify.ALL detects web, email and phone patterns, and the underlines are then
     * removed.
     */
    private void setLinkText(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            Linkify.addLinks(textView, Linkify.ALL);
            Util.stripUnderlines(textView);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public void onSocialButtonClicked(View view) {
        // The tag is cast to String, which holds because populateViews tags only the buttons it
        // leaves visible.
        AndroidActions.openUrl(this, (String) view.getTag());
    }
}
