/*
 * Quick Settings tile that shows the boolean "run" preference and toggles it on click, starting or
 * stopping DaemonService to match; clicks do nothing until ActivationChecker reports activation.
 */
package com.qualetro.puzzlelocker.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.qualetro.device.Prefs;
import com.qualetro.puzzlelocker.util.ActivationChecker;

@TargetApi(Build.VERSION_CODES.N)
public class QSTileService extends TileService {
    private Prefs prefs;

    @Override
    public void onStartListening() {
        super.onStartListening();

        // Prefs is created here, and onClick relies on it having been set by this call.
        prefs = new Prefs(this, false);
        if (prefs.getBoolean("run")) {
            setTileState(true);
        } else {
            setTileState(false);
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        if (!ActivationChecker.isActivated(this)) {
            return;
        }
        // The preference is written before the service is stopped or started, so the stored flag
        // changes first.
        if (prefs.getBoolean("run")) {
            prefs.save("run", false);
            stopService(new Intent(getApplicationContext(), DaemonService.class));
            setTileState(false);
        } else {
            prefs.save("run", true);
            startService(new Intent(getApplicationContext(), DaemonService.class));
            setTileState(true);
        }
    }

    /**
     * getQsTile can return null; updateTile is needed for the new state to appear.
     */
    private void setTileState(boolean on) {
        Tile tile = getQsTile();
        if (tile != null) {
            if (on) {
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
            tile.updateTile();
        }
    }
}
