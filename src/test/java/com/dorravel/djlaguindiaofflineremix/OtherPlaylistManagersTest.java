/*
 * Runs one shared round trip against four playlist manager services, each using its own action
 * prefix. roundTrip sets a sample playlist as current and sends an expand intent built from the
 * app's resource arrays, with saving after expansion turned on. It checks that the manager handed
 * its current playlist to AudioService, clears it, then loads the saved file through the intent
 * that manager's createLoadIntent built. Last, it cancels through onStartCommand and expects a
 * second expansion to broadcast only an error. The extra keys are the statically imported
 * Audioplayer_1593492682_a474f4c262_PlaylistManager constants, so every manager is driven with the
 * same extra names.
 */
package com.dorravel.djlaguindiaofflineremix;

import static com.dorravel.djlaguindiaofflineremix.Audioplayer_1593492682_a474f4c262_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the other managers expands, saves and loads back through its own createLoadIntent; after
 * a cancel, an expansion reports only that.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPlaylistManagersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets each test pass its manager's onHandleIntent as a method reference, so roundTrip works
     * with any of the unrelated manager classes.
     */
    interface Handler {
        void handle(Intent intent);
    }

    /**
     * Adapts each manager's static setCurrentPlaylist; the current parameter uses Callable so
     * getCurrentPlaylist can be passed the same way.
     */
    interface Setter {
        void set(Playlist playlist);
    }

    private void roundTrip(String prefix, Service service, Handler manager, Setter setCurrent,
            Callable<Playlist> current, Intent load) throws Exception {
        // Registered before the first intent so all three broadcasts are captured; only these
        // actions, under the manager's prefix, are recorded.
        BroadcastRecorder broadcasts = new BroadcastRecorder(app, prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        setCurrent.set(PlaylistManagerTest.samplePlaylist());
        Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA_FILENAME, "other")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        manager.handle(expand);
        // Expansion must leave the manager's current playlist and AudioService.playlist as the
        // very same object.
        assertSame(current.call(), AudioService.playlist);
        // Cleared so the fields checked below can only come back through the load.
        setCurrent.set(null);

        // The load intent is built by the caller with that manager's createLoadIntent, for the
        // same file name the expansion saved to.
        manager.handle(load);

        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED"), broadcasts.actions());
        Playlist loaded = current.call();
        assertEquals(Arrays.asList("mix", "The Mix", "desc", "DJ", "Remix", "http://localhost:8000/cover.png"),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.artist, loaded.genre, loaded.coverArt));
        // The first track title comes from the app's resource array rather than the sample
        // playlist, while the metadata above still matches the sample.
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0], loaded.tracks.get(0).title);

        // A separate recorder, created after the round trip, so its list holds only the broadcasts
        // of the cancelled expansion.
        BroadcastRecorder errors = new BroadcastRecorder(app, prefix + "broadcast.ERROR");
        // The cancel goes through onStartCommand with start id 1, not through the handler.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.handle(expand);
        // Only the error action is expected: no expanded or saved broadcast follows a cancel.
        assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), errors.actions());
    }

    @Test
    public void manager43effa1ccb() throws Exception {
        final Audioplayer_1593491243_43effa1ccb_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1593491243_43effa1ccb_PlaylistManager.class).create().get();
        roundTrip(Audioplayer_1593491243_43effa1ccb_PlaylistManager.getActionPrefix(), m, m::onHandleIntent,
                Audioplayer_1593491243_43effa1ccb_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593491243_43effa1ccb_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593491243_43effa1ccb_PlaylistManager.createLoadIntent(app, "other"));
    }

    @Test
    public void manager6232336524() throws Exception {
        final Audioplayer_1593496250_6232336524_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1593496250_6232336524_PlaylistManager.class).create().get();
        roundTrip(Audioplayer_1593496250_6232336524_PlaylistManager.getActionPrefix(), m, m::onHandleIntent,
                Audioplayer_1593496250_6232336524_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593496250_6232336524_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593496250_6232336524_PlaylistManager.createLoadIntent(app, "other"));
    }

    @Test
    public void managerBd7118ad55() throws Exception {
        final Audioplayer_1593504909_bd7118ad55_PlaylistManager m =
                Robolectric.buildService(Audioplayer_1593504909_bd7118ad55_PlaylistManager.class).create().get();
        // This manager exposes its prefix through getPrefix rather than getActionPrefix.
        roundTrip(Audioplayer_1593504909_bd7118ad55_PlaylistManager.getPrefix(), m, m::onHandleIntent,
                Audioplayer_1593504909_bd7118ad55_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593504909_bd7118ad55_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593504909_bd7118ad55_PlaylistManager.createLoadIntent(app, "other"));
    }

    @Test
    public void managerCore() throws Exception {
        final Audioplayer_Core_PlaylistManager m =
                Robolectric.buildService(Audioplayer_Core_PlaylistManager.class).create().get();
        // This manager's prefix is passed as a literal string rather than read from the class.
        roundTrip("com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.", m,
                m::onHandleIntent,
                Audioplayer_Core_PlaylistManager::setCurrentPlaylist,
                Audioplayer_Core_PlaylistManager::getCurrentPlaylist,
                Audioplayer_Core_PlaylistManager.createLoadIntent(app, "other"));
        // After the cancelled expansion, the core manager's preferences hold the status name under
        // the STATUS key.
        assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(Audioplayer_Core_PlaylistManager.getPrefsName(),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }
}
