/*
 * Drives AudioCacheService under Robolectric. Each test sends it command intents or calls its
 * binder methods, runs the ServiceHost until a recorded local broadcast appears, and then checks
 * files on disk, the cache's state and counts of started helper services. TrackServer serves
 * tracks over HTTP and counts requests; its slow track is held back until the test counts down
 * server.release. setUp points java.io.tmpdir at a fresh folder, records every AudioCache
 * broadcast plus the updater's SAVED, and binds the service; tearDown undoes each step.
 */
package com.dorravel.djlaguindiaofflineremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache, through the service's intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action and extra name below. P + "extra.FROM_URI" is the same key as
     * FileDownloader's EXTRA_FROM_URI.
     */
    static final String P = "com.dorravel.djlaguindiaofflineremix.";
    static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    static final String FROM_URI = P + "extra.FROM_URI";
    static final String TO_PATH = P + "extra.TO_PATH";
    static final String FILENAME = P + "extra.FILENAME";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private String tmpdir;
    private Application app;
    private ServiceHost host;
    private TrackServer server;
    private BroadcastRecorder broadcasts;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // the cache's folder is under the temp dir
        tmpdir = System.getProperty("java.io.tmpdir");
        // The original value was kept just above so tearDown can restore it. Without that, later
        // tests would point at a deleted folder.
        System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        server = new TrackServer();
        // Nine AudioCache kinds plus the updater's SAVED fill the ten slots of actions; the
        // updater's action takes the last index, kinds.length.
        String[] kinds = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED",
            "CANCELLED", "STATUS_CHANGE"};
        String[] actions = new String[kinds.length + 1];
        for (int i = 0; i < kinds.length; i++) {
            actions[i] = P + "AudioCache.broadcast." + kinds[i];
        }
        actions[kinds.length] = P + "AudioCacheUpdater.broadcast.SAVED";
        broadcasts = new BroadcastRecorder(app, actions);
        // Binding returns the service's ServiceBinder, and the cast is unchecked because the
        // generic type is erased.
        cache = ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    @After
    public void tearDown() {
        host.destroyAll();
        broadcasts.stop();
        // Each cache file name any test uses is passed to the static registerCache with null, so
        // one test's registration does not carry into the next.
        for (String name : new String[] {"saved", "library", "first", "second", "old", "gone"}) {
            AudioCacheService.registerCache(name, null);
        }
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    static Intent command(Context context, String action) {
        // For "DOWNLOAD" this is P + "AudioCache.action.DOWNLOAD", sent explicitly to
        // AudioCacheService.
        return new Intent(P + "AudioCache.action." + action).setClass(context, AudioCacheService.class);
    }

    private void start(Intent command) {
        // Starts the service, then steps the host once before the test goes on.
        app.startService(command);
        host.step();
    }

    private Intent await(String action) throws Exception {
        // Runs the host until the recorder holds a matching broadcast, then returns that
        // broadcast.
        host.runUntil(() -> broadcasts.find(action) != null);
        return broadcasts.find(action);
    }

    private Intent download(String path) throws Exception {
        // Earlier broadcasts are cleared so the DOWNLOADED found belongs to this download, not to
        // a previous call.
        broadcasts.received.clear();
        start(command(app, "DOWNLOAD").putExtra(FROM_URI, server.url(path)));
        return await(DOWNLOADED);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private static void writeCacheFile(Context context, String filename, String... downloadedKeys) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (String key : downloadedKeys) {
            // Each key is stored as downloaded, which the tests later read back through isInCache.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        AudioCacheSaver.save(context, filename, map);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndAutoplaysIt() throws Exception {
        String url = server.url("/track.wav");
        // The autoplay PendingIntent is a plain "play" broadcast, so when it fires it shows up as
        // the last intent the application sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        start(command(app, "DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        Intent downloaded = await(DOWNLOADED);

        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        String path = downloaded.getStringExtra(TO_PATH);
        assertEquals(TrackServer.body("/track.wav"), read(path));
        assertEquals(path, cache.getCachePath(url));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertNotNull(broadcasts.find(P + "AudioCache.broadcast.DOWNLOADING"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("play", sent.get(sent.size() - 1).getAction());
        // The foreground ends once no download remains.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainAndOfflineNothingStarts() throws Exception {
        String path = download("/track.wav").getStringExtra(TO_PATH);

        start(command(app, "DOWNLOAD").putExtra(FROM_URI, server.url("/track.wav")));

        Intent already = await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(TO_PATH));
        // One request in total: the second DOWNLOAD is answered from the cache without contacting
        // the server.
        assertEquals(1, server.requests.get());
        // no download was counted for it: the next one ends the foreground
        download("/other.wav");
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A null active network is the case NetworkStatus.isConnected reports as offline. download
        // then returns false at once and leaves no entry for the URL.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/offline.wav")));
        assertFalse(cache.isTracked(server.url("/offline.wav")));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String url = server.url("/slow.wav");
        start(command(app, "DOWNLOAD").putExtra(FROM_URI, url));
        await(P + "AudioCache.broadcast.DOWNLOADING");
        // the first half has come: the notification shows the file and its progress
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting for progress above zero places the cancel in the middle of the copy rather than
        // before the connection.
        host.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(new File(cache.getCachePath(url)).getName(), shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getString(Notification.EXTRA_TEXT));

        // The cancel is delivered and stepped in before the held-back rest of the body is
        // released. The item must then end CANCELLED, with no file at its cache path.
        cache.cancelDownload(url);
        host.step();
        server.release.countDown();

        host.runUntil(() -> cache.getCacheItem(server.url("/slow.wav")).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isInCache(url));
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFileOrSaysWhyNot() throws Exception {
        String url = server.url("/track.wav");
        String path = download("/track.wav").getStringExtra(TO_PATH);

        start(command(app, "DELETE").putExtra(FROM_URI, url));

        assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
        // Deleting drops the file and its cached flag but keeps the URL tracked.
        assertTrue(cache.isTracked(url));

        String otherUrl = server.url("/other.wav");
        String otherPath = download("/other.wav").getStringExtra(TO_PATH);
        // a folder with a file in it can't be deleted as a file
        new File(otherPath).delete();
        new File(otherPath, "inside").mkdirs();
        // deleteCache returns true for an accepted request even though the delete then fails. The
        // failure arrives as an ERROR naming the path, and the item stays cached.
        assertTrue(cache.deleteCache(otherUrl));
        Intent error = await(P + "AudioCache.broadcast.ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, otherPath),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isInCache(otherUrl));
    }

    @Test
    public void savesTheCacheToTheFilesDir() throws Exception {
        cache.setItemStatus("http://localhost/a.wav", CacheItem.Status.QUEUED);

        start(command(app, "SAVE_CACHE").putExtra(FILENAME, "saved"));

        assertEquals("saved", await(P + "AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        AudioCacheMap saved = AudioCacheLoader.load(app, "saved");
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus("http://localhost/a.wav"));
    }

    @Test
    public void onlyIfChangedSkipsAnUnchangedCache() throws Exception {
        cache.setItemStatus("http://localhost/a.wav", CacheItem.Status.QUEUED);
        start(command(app, "SAVE_CACHE").putExtra(FILENAME, "saved"));
        await(P + "AudioCache.broadcast.SAVED");
        Thread.sleep(2);

        start(command(app, "SAVE_CACHE").putExtra(FILENAME, "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Still one saver start: with ONLY_IF_CHANGED and nothing changed since the save, no saver
        // is started.
        assertEquals(1, host.startsOf(AudioCacheSaver.class));

        cache.setItemStatus("http://localhost/a.wav", CacheItem.Status.READY);
        start(command(app, "SAVE_CACHE").putExtra(FILENAME, "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Changing the status to READY makes the same request start a second saver.
        assertEquals(2, host.startsOf(AudioCacheSaver.class));
    }

    @Test
    public void aChangeMadeWhileSavingStaysPending() throws Exception {
        cache.setItemStatus("http://localhost/a.wav", CacheItem.Status.QUEUED);
        // the saver is started, and runs only at the next step
        cache.onStartCommand(command(app, "SAVE_CACHE").putExtra(FILENAME, "saved"), 0, 1);
        // This change comes after the save has begun, so the save may not hold it. The later
        // ONLY_IF_CHANGED request must still start a second saver.
        Thread.sleep(2);
        cache.setItemStatus("http://localhost/a.wav", CacheItem.Status.READY);
        await(P + "AudioCache.broadcast.SAVED");

        start(command(app, "SAVE_CACHE").putExtra(FILENAME, "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals(2, host.startsOf(AudioCacheSaver.class));
    }

    @Test
    public void loadsTheCacheFileMergingWhatWasGatheredMeanwhile() throws Exception {
        writeCacheFile(app, "library", "http://localhost/a.wav");

        cache.switchCurrentFile("library");
        // Set while the file is still loading. The assertions below show that the load merges this
        // entry in rather than replacing it.
        cache.setItemStatus("http://localhost/b.wav", CacheItem.Status.QUEUED);

        assertEquals("library", await(P + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(cache.isInCache("http://localhost/a.wav"));
        assertTrue(cache.isTracked("http://localhost/b.wav"));

        // The file is rewritten with only c. Reloading adds c and keeps a, so a load merges into
        // the map.
        writeCacheFile(app, "library", "http://localhost/c.wav");
        broadcasts.received.clear();
        start(command(app, "LOAD_CACHE"));
        await(P + "AudioCache.broadcast.LOADED");
        assertTrue(cache.isInCache("http://localhost/c.wav"));
        assertTrue(cache.isInCache("http://localhost/a.wav"));
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        writeCacheFile(app, "second", "http://localhost/b.wav");
        cache.switchCurrentFile("first");
        cache.setItemStatus("http://localhost/a.wav", CacheItem.Status.QUEUED);
        // The step lets the status change land in the map for "first" before the switch.
        host.step();

        cache.switchCurrentFile("second");

        // The old file is saved before the new one loads. Afterwards a is in "first" on disk but
        // not in the current map.
        assertEquals("first", await(P + "AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        assertEquals("second", await(P + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(AudioCacheLoader.load(app, "first").isTracked("http://localhost/a.wav"));
        assertTrue(cache.isInCache("http://localhost/b.wav"));
        assertFalse(cache.isTracked("http://localhost/a.wav"));
    }

    @Test
    public void mergesAnotherCacheFileInAndDeletesIt() throws Exception {
        writeCacheFile(app, "old", "http://localhost/x.wav");

        cache.requestLoad("old");

        assertEquals("old", await(P + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(cache.isInCache("http://localhost/x.wav"));
        host.runUntil(() -> !app.getFileStreamPath("old").exists());
        // Four requests give two loader starts: one for "old" and one that finds "gone" missing.
        cache.requestLoad("old");
        cache.requestLoad("gone");
        // runFor gives any loader that would start time to run before the file appears.
        host.runFor(100);
        writeCacheFile(app, "gone", "http://localhost/y.wav");
        cache.requestLoad("gone");
        host.runFor(100);
        // once merged or found missing, a file is not asked for again
        assertEquals(2, host.startsOf(AudioCacheLoader.class));
        assertFalse(cache.isTracked("http://localhost/y.wav"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.switchCurrentFile("first");
        String url = server.url("/slow.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(command(app, "DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        await(P + "AudioCache.broadcast.DOWNLOADING");
        // Switching to "second" while /slow.wav is still held back saves "first" and makes another
        // file current.
        cache.switchCurrentFile("second");
        await(P + "AudioCache.broadcast.SAVED");

        server.release.countDown();

        // The finished download is recorded by AudioCacheUpdater into "first", the file current
        // when it started, with the URL as KEY and the file as PATH. "second" never tracks it, and
        // autoplay still fires.
        Intent saved = await(P + "AudioCacheUpdater.broadcast.SAVED");
        String path = saved.getStringExtra(P + "extra.PATH");
        assertEquals(url, saved.getStringExtra(P + "extra.KEY"));
        assertEquals(path, await(DOWNLOADED).getStringExtra(TO_PATH));
        assertEquals(TrackServer.body("/slow.wav"), read(path));
        AudioCacheMap first = AudioCacheLoader.load(app, "first");
        assertTrue(first.isCached(url));
        assertEquals(path, first.getPath(url));
        assertFalse(cache.isTracked(url));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("play", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void pastItsSizeTheMapDropsItsOldestEntryAndFile() throws Exception {
        String url = server.url("/track.wav");
        String path = download("/track.wav").getStringExtra(TO_PATH);
        Intent change = broadcasts.find(P + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(url, change.getStringExtra(P + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));

        // Fills the map to its size: the loop adds size minus one entries, which with the track
        // makes exactly size, so nothing is dropped yet. For size 10, 1.wav to 9.wav join the
        // track.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemStatus("http://localhost/" + i + ".wav", CacheItem.Status.QUEUED);
        }
        assertTrue(cache.isInCache(url));
        // One entry past the size drops the oldest, the downloaded track, and deletes its file
        // with a DELETED broadcast. 1.wav, now the oldest, stays.
        cache.setItemStatus("http://localhost/last.wav", CacheItem.Status.QUEUED);

        assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(cache.isTracked(url));
        assertFalse(new File(path).exists());
        assertTrue(cache.isTracked("http://localhost/1.wav"));
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorIsAnError() throws Exception {
        String page = server.url("/page.html");
        // The error message carries the text/html type, names the URL in FILE, and leaves the
        // item's status at ERROR.
        start(command(app, "DOWNLOAD").putExtra(FROM_URI, page));
        Intent error = await(P + "AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);

        broadcasts.received.clear();
        // Cleared first so await finds the 404 error, not the earlier type error.
        start(command(app, "DOWNLOAD").putExtra(FROM_URI, server.url("/missing.wav")));
        assertTrue(await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isInCache(server.url("/missing.wav")));
    }

    @Test
    public void staleSaverAndLoaderResultsAreIgnored() throws Exception {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        // SAVED and LOADED results for "other", a file the service is not working on, go straight
        // to the local broadcast manager. runFor gives the service time to react, and it must
        // relay neither.
        local.sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME, "other"));
        local.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME, "other"));

        host.runFor(50);

        assertNull(broadcasts.find(P + "AudioCache.broadcast.SAVED"));
        assertNull(broadcasts.find(P + "AudioCache.broadcast.LOADED"));
    }
}
