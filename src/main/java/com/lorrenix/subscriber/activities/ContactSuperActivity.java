/*
 * Contact screen with three actions: dialing a fixed number, opening SendNoteActivity, and showing
 * the FAQ page in WebViewActivity.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.helpers.AndroidActions;

public class ContactSuperActivity extends CollapsingToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_super);
        // The caller may pass a string resource id under "title"; without it, the title falls back
        // to contact_us.
        setupToolbar(getIntent().getIntExtra("title", R.string.contact_us));
    }



    /**
     * LISTENERS
     */

    public void onCallSuperClicked(View v) {
        AndroidActions.dialNumber(ContactSuperActivity.this, "(555) 010-0100");
    }

    public void onOpenSendNoteClicked(View v) {
        startActivity(new Intent(this, SendNoteActivity.class));
    }

    public void onVisitFaqClicked(View v) {
        WebViewActivity.open(this, R.string.faq, "https://www.service.example/embedded/faq");
    }

}
