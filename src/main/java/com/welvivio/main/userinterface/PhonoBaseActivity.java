package com.welvivio.main.userinterface;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's AppCompat screens.
 */
public abstract class PhonoBaseActivity extends AppCompatActivity {
}
