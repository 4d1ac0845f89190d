/*
 * Launch entry point that opens the tablet or phone home screen, chosen as in AppHelper.goHome,
 * then finishes itself. Saved state is forwarded as extras, and a flag asking home to sync is
 * added when sync on startup is enabled; a failed start only shows a toast.
 */
package com.lorvivio.android.newsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.util.AndroidUtils;

public class BootstrapActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startHome(savedInstanceState);
    }

    private void startHome(Bundle savedInstanceState) {
        Context context = this.getApplicationContext();
        Intent intent;
        
        if (ThemeManager.useTabletInterface(context, Prefs.usePhoneUI(context))) {
            // Tablet UI
            intent = new Intent(this, HomeTabletActivity.class);
        } else {
            // Phone UI
            intent = new Intent(this, HomeActivity.class);
        }
        // Saved state exists only when the system recreates this activity; its values go to home
        // as extras.
        if (savedInstanceState != null) {
            intent.putExtras(savedInstanceState);
        }
        // setFlags first replaces any earlier flags, then the other flags are added.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        boolean provokeSyncing = Prefs.isSyncOnStartup(context);
        if (provokeSyncing) {
            intent.putExtra("provokeSyncing", true);
        }
        
        try {
            this.startActivity(intent);
        } catch (Exception e) {
            AndroidUtils.showToast(this, e.getLocalizedMessage());
        } finally {
            this.finish();
        }
    }
}
