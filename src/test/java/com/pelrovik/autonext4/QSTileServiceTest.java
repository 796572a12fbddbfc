package com.pelrovik.autonext4;

import static com.pelrovik.autonext4.AccServiceTest.answers;
import static com.pelrovik.autonext4.AccServiceTest.connectService;
import static com.pelrovik.autonext4.AccServiceTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.quicksettings.Tile;

import com.pelrovik.autoscrollshorts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QSTileServiceTest {
    @Test
    public void tileIsUnavailableWithoutServiceAndToastsWhenAdded() {
        QSTileService tile = Robolectric.setupService(QSTileService.class);
        prefs().edit().putBoolean("pref_live", true).commit();
        tile.onTileAdded();
        tile.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_service_not_running),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tileFollowsAndFlipsLive() {
        AccService service = connectService().get();
        QSTileService tile = Robolectric.setupService(QSTileService.class);
        tile.onTileAdded();
        assertNull(ShadowToast.getLatestToast());
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("pref_live", false));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(List.of("values_ready"), answers("com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE"));
        assertEquals(1, AccServiceTest.swipesAfter(service, 15).size());
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }
}
