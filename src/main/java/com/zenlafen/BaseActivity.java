package com.zenlafen;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Base class for Activities (uses AppCompat)
 */


public abstract class BaseActivity extends AppCompatActivity {

    public TmlApplication getTmlApplication() {
        // Throws ClassCastException unless the application class is a TmlApplication.
        return (TmlApplication)getApplication();
    }

    /**
     * Gets a drawable reference across all API versions
     */
    public Drawable getDrawableCompat(int id) {
        // Context.getDrawable(int) exists only from Lollipop, so older versions go through
        // Resources.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            return getDrawable(id);
        } else {
            return getResources().getDrawable(id);
        }
    }
}
