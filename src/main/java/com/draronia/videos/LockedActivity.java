/*
 * Opens the gallery screen with a cross-fade and finishes at once, so this screen does not stay on
 * the back stack.
 */
package com.draronia.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LockedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirect straight to the gallery
        startActivity(new Intent(this, GalleryActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
