/*
 * Switches between the login and forgot-password fragments, which sit in one ViewSwitcher, and
 * forgotPasswordOpen records which one is showing. Keyboard visibility changes go to whichever
 * fragment is showing. Back from forgot password returns to login instead of leaving the activity.
 */
package com.lorrenix.subscriber.activities;

import android.os.Bundle;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.fragments.ForgotPasswordFragment;
import com.lorrenix.subscriber.fragments.LoginFragment;
import com.lorrenix.subscriber.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class LoginActivity extends AppCompatActivity {

    private ViewSwitcher viewSwitcher;

    /**
     * Must stay in step with the ViewSwitcher, because showNext and showPrevious move relative to
     * the current child; both show methods set it before switching.
     */
    private boolean forgotPasswordOpen;

    private LoginFragment loginFragment;
    private ForgotPasswordFragment forgotPasswordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        viewSwitcher = findViewById(R.id.al_view_switcher);

        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.al_login);
        forgotPasswordFragment = (ForgotPasswordFragment) getSupportFragmentManager()
                .findFragmentById(R.id.al_forgot_password);

        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            if (forgotPasswordOpen) {
                forgotPasswordFragment.onKeyboardToggleEvent(isOpen);
            } else {
                loginFragment.onKeyboardToggleEvent(isOpen);
            }
        });
    }

    public void showLogin() {
        forgotPasswordOpen = false;

        // The keyboard is closed before the animation so the incoming fragment starts with it
        // hidden.
        Util.closeSoftKeyboard(this);
        viewSwitcher.setInAnimation(this, R.anim.slide_in_left);
        viewSwitcher.setOutAnimation(this, R.anim.slide_out_right);
        // Login slides in from the left, mirroring the right-side entry in showForgotPassword.
        viewSwitcher.showPrevious();
    }

    public void showForgotPassword() {
        forgotPasswordOpen = true;

        Util.closeSoftKeyboard(this);
        viewSwitcher.setInAnimation(this, R.anim.slide_in_right);
        viewSwitcher.setOutAnimation(this, R.anim.slide_out_left);
        viewSwitcher.showNext();
    }

    @Override
    public void onBackPressed() {
        if (forgotPasswordOpen) {
            showLogin();
        } else {
            super.onBackPressed();
        }
    }
}
