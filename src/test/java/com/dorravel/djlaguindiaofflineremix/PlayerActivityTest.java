/*
 * Drives the launcher activity Audioplayer_1593492682_a474f4c262 end to end, with ServiceHost
 * running the services it starts and TrackServer serving the track files. setUp points
 * java.io.tmpdir at a per-test folder and clears the current playlist. tearDown destroys the
 * activity and services, stops the server and restores the old tmpdir, so tests share no files or
 * state. Each test either lets the app expand its own playlist or saves one first through
 * savePlaylist. It then calls launch to wait for the list rows and tap to wait for the resulting
 * dialog or toast.
 */
package com.dorravel.djlaguindiaofflineremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The player screen, through the launcher activity and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private String tmpdir;
    private Application app;
    private ServiceHost host;
    private TrackServer server;
    private ActivityController<Audioplayer_1593492682_a474f4c262> controller;
    private Audioplayer_1593492682_a474f4c262 player;
    private RecyclerView tracks;

    @Before
    public void setUp() throws IOException {
        // Kept so tearDown can restore it; during the test, temporary files land in the per-test
        // folder instead.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static state, so a previous test's playlist would otherwise be
        // shown at launch.
        Audioplayer_1593492682_a474f4c262_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        host.destroyAll();
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Saves a playlist of the test server's tracks where the player loads it from. */
    private void savePlaylist(String... paths) throws IOException {
        Playlist playlist = new Playlist("test", "Test");
        playlist.coverArt = server.url("/cover.png");
        for (String path : paths) {
            playlist.tracks.add(new AudioItem(server.url(path), "Track " + path, "", "audio"));
        }
        // Uses the activity's PLAYLIST_FILE name, so the launch that follows finds a saved file
        // and shows these tracks instead of expanding.
        new Playlist.PlaylistLoader(playlist).save(app, Audioplayer_1593492682_a474f4c262.PLAYLIST_FILE);
    }

    private List<String> launch(int count) throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1593492682_a474f4c262.class).setup();
        player = controller.get();
        tracks = player.findViewById(R.id.tracks);
        // Rows appear only after the started services have answered, so the wait steps services
        // and the looper until exactly count rows are bound.
        host.runUntil(() -> tracks.getChildCount() == count);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Each row is expected to be a TextView whose text is the track title.
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps the track and waits for the dialog or the toast that follows. */
    private AlertDialog tap(int index) throws Exception {
        tracks.getChildAt(index).performClick();
        // A ProgressDialog is also an AlertDialog, so it is excluded: the wait ends on the info
        // dialog or on a toast, not on the progress dialog shown while fetching.
        host.runUntil(() -> ShadowToast.getLatestToast() != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null means the latest dialog is still the progress dialog, or there is none; the failure
        // test reads this as the toast outcome.
        return dialog instanceof ProgressDialog ? null : (AlertDialog) dialog;
    }

    @Test
    public void withoutASavedPlaylistItExpandsTheAppsOwnAndShowsItsTracks() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);

        assertEquals(Arrays.asList(titles), launch(titles.length));

        // The expanded playlist file may be written after the rows show, so the test waits for the
        // file as well.
        host.runUntil(() -> app.getFileStreamPath(Audioplayer_1593492682_a474f4c262.PLAYLIST_FILE).exists());
        // An expanded playlist takes its cover art from the playlist_cover_art string resource.
        assertEquals(app.getString(R.string.playlist_cover_art),
                Audioplayer_1593492682_a474f4c262_PlaylistManager.getCurrentPlaylist().coverArt);
    }

    @Test
    public void aSavedPlaylistIsShown() throws Exception {
        savePlaylist("/a.wav", "/b.wav");

        assertEquals(Arrays.asList("Track /a.wav", "Track /b.wav"), launch(2));
    }

    @Test
    public void aTappedTrackShowsItsTags() throws Exception {
        savePlaylist("/a.wav", "/tagged.wav");
        launch(2);
        String url = server.url("/tagged.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Downloads into the cache first, so the metadata can be registered against the cached
        // file's path, where the retriever shadow looks it up.
        cache.download(url);
        host.runUntil(() -> cache.isInCache(url));
        String path = cache.getCachePath(url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Laguin");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Offline");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
        // 185000 ms is 185 s, that is 3 min 5 s, which the message shows as 03:05.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");

        AlertDialog dialog = tap(1);

        String info = "Artist: Laguin\nAlbum: Offline\nGenre: Remix\nDuration: 03:05";
        assertEquals("Track /tagged.wav", shadowOf(dialog).getTitle().toString());
        assertEquals(info, shadowOf(dialog).getMessage().toString());
        assertEquals("Track /tagged.wav\n" + info,
                ((TextView) player.findViewById(R.id.track_info)).getText().toString());
        assertTrue(player.showTrackInfo);
        // The first dialog shown was the progress dialog, and no managed dialog with id 3 remains
        // once the info dialog is up.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleOnly() throws Exception {
        savePlaylist("/plain.wav");
        launch(1);

        AlertDialog dialog = tap(0);

        assertEquals("Track /plain.wav", shadowOf(dialog).getTitle().toString());
        // Without tags, each label keeps its prefix with an empty value, and artist is the empty
        // string rather than null.
        assertEquals("Artist: \nAlbum: \nGenre: \nDuration: ", shadowOf(dialog).getMessage().toString());
        assertEquals("", player.artist);
    }

    @Test
    public void aFailedFetchSaysSoAndKeepsTheMessage() throws Exception {
        savePlaylist("/missing.wav", "/a.wav");
        launch(2);

        assertNull(tap(0));

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The server's 404 for the missing file is kept in fetchErrorMessage.
        assertTrue(player.fetchErrorMessage.contains("404"));

        // Reset so the assertion below reads the toast from the second tap.
        ShadowToast.reset();
        // With no active network the next tap also ends in the toast, but the stored message
        // becomes the no_network string instead of the HTTP error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(tap(1));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.no_network), player.fetchErrorMessage);
    }
}
