/*
 * Shows the force-update layout; onUpdateClicked, a View-taking click handler, calls
 * AndroidActions.openSuperGooglePlay with this activity.
 */
package com.lorrenix.subscriber.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.helpers.AndroidActions;

public class ForceUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
    }

    public void onUpdateClicked(View view) {
        AndroidActions.openSuperGooglePlay(this);
    }
}
