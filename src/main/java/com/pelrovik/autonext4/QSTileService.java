package com.pelrovik.autonext4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.pelrovik.autoscrollshorts.R;

/**
 * Quick Settings tile for pref_live. It reads service_running but never writes it.
 */
public class QSTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean live = prefs
                .getBoolean("pref_live", false);
        boolean serviceRunning = prefs.getBoolean("service_running", false);
        Tile tile = getQsTile();
        if (tile != null) {
            if (serviceRunning) {
                if (live) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
            } else {
                // Without a running service the tile is unavailable, whatever pref_live holds.
                tile.setState(Tile.STATE_UNAVAILABLE);
            }
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean live = prefs
                .getBoolean("pref_live", false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_live", !live);
        editor.apply();
        Tile tile = getQsTile();
        if (tile != null) {
            // live still holds the old value, so true means the feature is now off and the tile
            // shows INACTIVE.
            if (live) {
                tile.setState(Tile.STATE_INACTIVE);
            } else {
                tile.setState(Tile.STATE_ACTIVE);
            }
            tile.updateTile();
        }
        // Asks the service to reload. Unlike onStartListening, this runs even when service_running
        // is false.
        Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "refresh_values");
        sendBroadcast(intent);
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean serviceRunning = prefs.getBoolean("service_running", false);
        if (!serviceRunning) {
            Toast.makeText(getApplicationContext(), R.string.toast_service_not_running,
                    Toast.LENGTH_LONG).show();
        }
    }
}
