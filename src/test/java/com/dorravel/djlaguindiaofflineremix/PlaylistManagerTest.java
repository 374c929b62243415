/*
 * Tests Audioplayer_1593492682_a474f4c262_PlaylistManager by calling onHandleIntent directly on a
 * Robolectric-built service and recording its local broadcasts. setUp clears the static current
 * playlist and registers one BroadcastRecorder for every result action. Each test then checks both
 * the broadcast sequence and the status the manager stores, read back through getStatus. Playlist
 * files are written through Playlist.PlaylistLoader with a chosen modification time, which drives
 * the fresh or stale decision. ProbedManager lets a test run code at the moment the manager opens
 * a file, so it can cancel or query the status in the middle of an operation.
 */
package com.dorravel.djlaguindiaofflineremix;

import static com.dorravel.djlaguindiaofflineremix.Audioplayer_1593492682_a474f4c262_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loading, expanding and saving playlists through the player's own manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; also the default maximum age the stale tests
     * rely on.
     */
    private static final long DAY = 86400000L;

    /** The manager, with a hook into its file access, as a cancel or a status query would meet it. */
    public static class ProbedManager extends Audioplayer_1593492682_a474f4c262_PlaylistManager {
        /**
         * Runs before every openFileInput and openFileOutput, on the thread calling
         * onHandleIntent; null means no hook.
         */
        Runnable onFileAccess;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (onFileAccess != null) onFileAccess.run();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (onFileAccess != null) onFileAccess.run();
            return super.openFileOutput(name, mode);
        }
    }

    private Application app;
    private ProbedManager manager;
    private BroadcastRecorder broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared before each test.
        setCurrentPlaylist(null);
        manager = Robolectric.buildService(ProbedManager.class).create().get();
        broadcasts = new BroadcastRecorder(app, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    /**
     * Also used by OtherPlaylistManagersTest; each call builds a new playlist with one track, so
     * tests can compare by value or by identity.
     */
    static Playlist samplePlaylist() {
        Playlist playlist = new Playlist("mix", "The Mix");
        playlist.description = "desc";
        playlist.artist = "DJ";
        playlist.genre = "Remix";
        playlist.coverArt = "http://localhost:8000/cover.png";
        playlist.tracks.add(new AudioItem("http://localhost:8000/a.wav", "A", "first", "audio"));
        return playlist;
    }

    private void saveFile(String filename, long lastModified) throws IOException {
        new Playlist.PlaylistLoader(samplePlaylist()).save(app, filename);
        // The time set here is the one the manager compares with its maximum age; the test fails
        // if the file system refuses it.
        assertTrue(app.getFileStreamPath(filename).setLastModified(lastModified));
    }

    private Intent action(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        return action(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private String notLoadedStatus(Intent load) {
        manager.onHandleIntent(load);
        Intent answer = broadcasts.last();
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, answer.getAction());
        // Returns the status extra as a string, so callers compare it with the enum name.
        return answer.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void loadsASavedPlaylistAsFreshAndMakesItCurrent() throws IOException {
        // Two days old, yet the intent from createLoadIntent loads it as FRESH, while an
        // ACTION_LOAD intent without a max age extra reports such a file STALE below.
        saveFile("saved", System.currentTimeMillis() - 2 * DAY);

        manager.onHandleIntent(createLoadIntent(app, "saved"));

        Intent loaded = broadcasts.last();
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        Playlist current = getCurrentPlaylist();
        assertEquals("The Mix", current.title);
        assertEquals("http://localhost:8000/cover.png", current.coverArt);
        assertEquals("A", current.tracks.get(0).title);
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void expandsFromTheAppsArraysThenSavesAndTheFileLoadsBack() {
        Playlist original = samplePlaylist();
        setCurrentPlaylist(original);
        // AudioService starts with the same object as the current playlist, so the later
        // assertSame holds only if any replacement reached both.
        AudioService.onPlaylistLoaded(original);

        manager.onHandleIntent(expandIntent("expanded"));

        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), broadcasts.actions());
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // Cleared so the fields below can only come from the saved file.
        setCurrentPlaylist(null);
        manager.onHandleIntent(createLoadIntent(app, "expanded"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("mix", loaded.id);
        assertEquals("The Mix", loaded.title);
        assertEquals(Arrays.asList("desc", "DJ", "Remix", "http://localhost:8000/cover.png"),
                Arrays.asList(loaded.description, loaded.artist, loaded.genre, loaded.coverArt));
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The expanded playlist has exactly one track per playlist_files entry, taking the title
        // and description at the same index.
        assertEquals(files.length, loaded.tracks.size());
        AudioItem last = loaded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.url);
        assertEquals(titles[files.length - 1], last.title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_descriptions)[files.length - 1], last.description);
        assertEquals("audio", last.trackType);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        setCurrentPlaylist(samplePlaylist());

        // ACTION_SAVE writes the current playlist under the file name extra and echoes that name
        // in the SAVED broadcast.
        manager.onHandleIntent(action(ACTION_SAVE, "current"));

        Intent saved = broadcasts.last();
        assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals("current", saved.getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("current").length() > 0);
    }

    @Test
    public void aCancelMakesLaterLoadsAndExpansionsReportCancelled() throws IOException {
        saveFile("saved", System.currentTimeMillis());
        setCurrentPlaylist(samplePlaylist());

        // The cancel arrives through onStartCommand, as a start request would, before either
        // handled intent.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(createLoadIntent(app, "saved"));
        // The cancelled load reports CANCELLED_LOADING; the status extra holds an enum name.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.valueOf(broadcasts.last().getStringExtra(EXTRA_STATUS)));
        manager.onHandleIntent(expandIntent("expanded"));

        // Both operations answer with ERROR broadcasts only; after the cancel, neither a load nor
        // an expansion result is sent.
        assertEquals(Arrays.asList(BROADCAST_ERROR, BROADCAST_ERROR), broadcasts.actions());
        Intent error = broadcasts.received.get(1);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        // The cancelled load and expansion leave the current playlist as it was, and no expanded
        // file is written.
        assertEquals("The Mix", getCurrentPlaylist().title);
        assertFalse(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void aCancelDuringALoadKeepsTheLoadedPlaylistOut() throws IOException {
        saveFile("saved", System.currentTimeMillis());
        // The cancel fires when the manager opens the saved file, so it lands in the middle of the
        // load.
        manager.onFileAccess = new Runnable() {
            @Override
            public void run() {
                manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
            }
        };

        manager.onHandleIntent(createLoadIntent(app, "saved"));

        assertEquals(BROADCAST_ERROR, broadcasts.last().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
        // The playlist read before the cancel took effect is not made current.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void theStaticQueriesFollowTheStoredStatus() throws IOException {
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        saveFile("saved", System.currentTimeMillis());
        // Overwritten at every file access, so after each operation it holds what the three
        // queries returned during that operation's last file access.
        final boolean[] seen = new boolean[3];
        manager.onFileAccess = new Runnable() {
            @Override
            public void run() {
                seen[0] = isLoadingOrExpanding(app);
                seen[1] = isExpanding(app);
                seen[2] = isSavingOrExpanding(app);
            }
        };

        manager.onHandleIntent(createLoadIntent(app, "saved"));
        // During a load only the loading query is true, and it is false again once the load has
        // finished.
        assertArrayEquals(new boolean[] {true, false, false}, seen);
        assertFalse(isLoadingOrExpanding(app));

        manager.onHandleIntent(action(ACTION_SAVE, "again"));
        // During a save only the saving query is true; the array now reflects the save's file
        // access, not the load's.
        assertArrayEquals(new boolean[] {false, false, true}, seen);
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void theAgeDecidesBetweenFreshAndStale() throws IOException {
        saveFile("old", System.currentTimeMillis() - 2 * DAY);
        // Dated a day ahead, so its age is negative.
        saveFile("future", System.currentTimeMillis() + DAY);

        // without a max age extra, one day applies
        assertEquals("STALE", notLoadedStatus(action(ACTION_LOAD, "old")));
        // A future-dated file is STALE too under the default, so a negative age does not count as
        // fresh.
        assertEquals("STALE", notLoadedStatus(action(ACTION_LOAD, "future")));
        // An explicit one-day maximum gives the same result for the two-day-old file as the
        // default.
        assertEquals("STALE", notLoadedStatus(action(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, DAY)));
        assertNull(getCurrentPlaylist());

        // With a max age of 0, the future-dated file loads as FRESH, unlike under the default.
        manager.onHandleIntent(action(ACTION_LOAD, "future").putExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
        assertEquals(BROADCAST_PLAYLIST_LOADED, broadcasts.last().getAction());
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws IOException {
        // A missing file is reported as NOT_FOUND in a NOT_LOADED broadcast, not as an error.
        assertEquals("NOT_FOUND", notLoadedStatus(createLoadIntent(app, "missing")));

        FileOutputStream out = app.openFileOutput("garbage", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // A file that exists but does not parse gives ERROR_LOADING, still under NOT_LOADED.
        assertEquals("ERROR_LOADING", notLoadedStatus(createLoadIntent(app, "garbage")));
    }

    @Test
    public void anEmptyFileNameIsAnError() {
        // An empty name gets an ERROR broadcast instead of NOT_LOADED.
        manager.onHandleIntent(createLoadIntent(app, ""));

        Intent error = broadcasts.last();
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandingOrSavingWithoutACurrentPlaylistIsAnError() {
        manager.onHandleIntent(expandIntent("expanded"));
        assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA_STATUS));

        manager.onHandleIntent(action(ACTION_SAVE, "current"));
        Intent error = broadcasts.last();
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
        // The failed save creates no file.
        assertFalse(new File(app.getFilesDir(), "current").exists());
    }
}
