/*
 * Maps bottom navigation selections onto MainActivity. Archive, kiosk and bookmarks switch the
 * activity's tab, while settings opens the drawer instead. Returning true shows the tapped item as
 * selected, and returning false keeps the highlight where it was.
 */
package com.obnomex.baseapp;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.obnomex.baseapp.view.MainSection;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * Handles item selection in the bottom navigation.
 */
class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {

    final MainActivity activity;

    BottomNavListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_archive:
                activity.switchTab(MainSection.ARCHIVE, false);
                return true;
            case R.id.menu_kiosk:
                activity.switchTab(MainSection.KIOSK, false);
                return true;
            case R.id.menu_bookmarks:
                activity.switchTab(MainSection.BOOKMARKS, false);
                return true;
            case R.id.menu_settings:
                // Returns false so the settings item never appears as the selected tab. The drawer
                // slides in from the start edge. Unknown ids also fall through to false.
                activity.drawerLayout.openDrawer(GravityCompat.START);
                return false;
        }
        return false;
    }
}
