/*
 * Activity that closes itself as soon as it resumes, so nothing stays on screen.
 */
package com.dalnonix.bkoolmobile.activities;

import android.support.v7.app.AppCompatActivity;

public class DALNONIXFakeNotificationActivity extends AppCompatActivity {


    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }

}
