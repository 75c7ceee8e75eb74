/*
 * Declares an activity with no behaviour beyond AppCompatActivity's own.
 */
package com.dranenex.app;

import android.support.v7.app.AppCompatActivity;

public class LauncherManipulationActivity extends AppCompatActivity {
}
