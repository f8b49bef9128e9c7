/*
 * Base activity that binds a Toolbar and a CollapsingToolbarLayout to the support action bar. It
 * adds an up arrow that acts as back and uses the same light font for the collapsed and the
 * expanded title. Subclasses call one of the setupToolbar overloads after their layout is in
 * place; the View variants search a given view instead of the activity's content.
 */
package com.lorrenix.subscriber.activities;

import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.helpers.AndroidActions;

public class CollapsingToolbarActivity extends AppCompatActivity {

    /**
     * Assigned only by setupToolbar, so it is null until one of the overloads has run.
     */
    protected Toolbar                   toolbar;
    private CollapsingToolbarLayout     collapsingToolbarLayout;



    public void setupToolbar(View view, int screenTitleID) {
        setupToolbar(view, getString(screenTitleID));
    }

    public void setupToolbar(View view, String screenTitle) {
        toolbar = (Toolbar) view.findViewById(R.id.ct_toolbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.ct_collapsing_toolbar_layout);
        initToolbar(screenTitle);
    }

    public void setupToolbar(int screenTitleID) {
        setupToolbar(getString(screenTitleID));
    }

    public void setupToolbar(String screenTitle) {
        toolbar = (Toolbar) findViewById(R.id.ct_toolbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.ct_collapsing_toolbar_layout);
        initToolbar(screenTitle);
    }

    /**
     * setSupportActionBar must come first, so that getSupportActionBar returns the bar for this
     * toolbar.
     */
    private void initToolbar(String screenTitle) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(screenTitle);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        Typeface typeface = ResourcesCompat.getFont(toolbar.getContext(), R.font.roboto_light);
        collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(typeface);
    }



    /**
     * Dials a fixed number through AndroidActions; subclasses can call it.
     */
    protected void callSuper() {
        AndroidActions.dialNumber(CollapsingToolbarActivity.this, "(555) 010-0100");
    }

}
