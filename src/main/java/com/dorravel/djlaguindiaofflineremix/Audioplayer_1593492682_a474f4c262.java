/*
 * Shows the playlist's tracks in a three-column grid and, for a tapped track, its title and tags
 * in a dialog. onCreate registers for the playlist manager's broadcasts and starts a load of
 * PLAYLIST_FILE. If that load fails, expandPlaylist builds the playlist from resources and asks
 * the manager to expand and save it; a loaded or expanded playlist refills the grid. A tap shows
 * progress dialog 3 and fetches the track through Fetcher. fetchFinished reads the tags on a pool
 * thread, and then a nested task fills the track fields on the UI thread, removes dialog 3 and
 * shows dialog 2.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * The player screen: its playlist's tracks in a grid; a tapped track's info in dialog 2.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1593492682_a474f4c262 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    private static final int SPAN_COUNT = 3;

    /**
     * Texts of the shown track; all start empty, and dialog 2 and trackInfoView are built from
     * them.
     */
    String trackTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String extra = "";
    String duration = "";
    boolean showTrackInfo;
    /** The message of the last failed fetch. */
    String fetchErrorMessage;

    private Fetcher fetcher;
    private RecyclerView tracks;
    private TextView trackInfoView;
    private ImageView background;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action, loaded or expanded, rebuilds the adapter from the
            // manager's current playlist.
            if (Audioplayer_1593492682_a474f4c262_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                tracks.setAdapter(new TrackAdapter(Audioplayer_1593492682_a474f4c262_PlaylistManager.getCurrentPlaylist().tracks));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        background = findViewById(R.id.background);
        trackInfoView = findViewById(R.id.track_info);
        tracks = findViewById(R.id.tracks);
        // Fetcher registers its own receiver here and is released in onDestroy.
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        fetcher = new Fetcher(this);
        IntentFilter filter = new IntentFilter(Audioplayer_1593492682_a474f4c262_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1593492682_a474f4c262_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1593492682_a474f4c262_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the load's result broadcast cannot
        // be missed.
        startService(Audioplayer_1593492682_a474f4c262_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Both receivers hold this activity, so both are unregistered here; otherwise later
        // broadcasts would still reach a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        fetcher.release();
        super.onDestroy();
    }

    /** Makes the playlist of the app's resources current, and has its tracks added and saved. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        playlist.description = getString(R.string.playlist_description);
        playlist.artist = getString(R.string.playlist_artist);
        playlist.genre = getString(R.string.playlist_genre);
        playlist.coverArt = getString(R.string.playlist_cover_art);
        // Made current before the service starts. The extras pass array resource ids rather than
        // their contents, plus PLAYLIST_FILE, the name onCreate loads from.
        Audioplayer_1593492682_a474f4c262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(Audioplayer_1593492682_a474f4c262_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1593492682_a474f4c262_PlaylistManager.class)
                .putExtra(Audioplayer_1593492682_a474f4c262_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1593492682_a474f4c262_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1593492682_a474f4c262_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1593492682_a474f4c262_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1593492682_a474f4c262_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1593492682_a474f4c262_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void onTrackClicked(AudioItem item) {
        // The progress dialog stays until one of the three result tasks removes it. Each tap gets
        // its own handler, so Fetcher keeps taps apart even when they are for the same track.
        showDialog(3);
        fetcher.fetch(item.url, new AudioItemFetchHandler(this, item));
    }

    /** Reads the fetched file's tags off the UI thread, then shows them on it. */
    void fetchFinished(final AudioItem item, final ItemResult result) {
        // Without a file there are no tags to read, so only the error toast is shown.
        if (result.path == null) {
            runOnUiThread(new ShowTrackInfoErrorTask(this));
            return;
        }
        // MediaMetadataRetriever reads the file itself, so this runs on a pool thread and hands
        // its result back to the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A path that cannot be read throws a RuntimeException, and so does a duration
                    // that cannot be parsed. Tags not yet read are then lost and info stays null,
                    // but a duration already set on item is kept.
                    retriever.setDataSource(result.path);
                    String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The value is in milliseconds: 215000 gives 215 seconds and then 03:35. With
                    // no duration tag, duration becomes empty.
                    item.duration = millis == null ? "" : DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Info is made only when at least one of the three tags exists; with none, the
                    // item is shown through AudioItemDelayedTask instead.
                    if (artist != null || album != null || genre != null) {
                        info = new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
                    }
                } catch (RuntimeException e) {
                    // no readable tags
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // nothing held
                    }
                }
                // Copied to a final local so the anonymous Runnable can capture it.
                final TrackInfo tags = info;
                runOnUiThread(tags == null ? new AudioItemDelayedTask(Audioplayer_1593492682_a474f4c262.this, item)
                        : new Runnable() {
                            @Override
                            public void run() {
                                new AudioItemTrackInfoListener(Audioplayer_1593492682_a474f4c262.this, item).onTrackInfo(tags);
                            }
                        });
            }
        });
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    void clearTrackInfo() {
        trackTitle = "";
        artist = "";
        album = "";
        genre = "";
        extra = "";
        duration = "";
    }

    private String trackInfoText() {
        // duration goes through orEmpty because item.duration is null when the tags were never
        // read, and the result tasks copy it into the field without a check.
        return getString(R.string.track_info, artist, album, genre, orEmpty(duration));
    }

    void updateFragmentTrackInfo() {
        trackInfoView.setText(trackTitle + "\n" + trackInfoText());
    }

    /** Shows the current playlist's cover art as the background; without one the placeholder stays. */
    void fetchCurrentBackgroundImage() {
        Playlist playlist = Audioplayer_1593492682_a474f4c262_PlaylistManager.getCurrentPlaylist();
        if (playlist == null || playlist.coverArt == null) {
            return;
        }
        fetcher.fetch(playlist.coverArt, new Fetcher.FetchListener() {
            @Override
            public void onFetched(ItemResult result) {
                // A failed fetch, or a file BitmapFactory cannot decode, gives null and leaves the
                // current image in place.
                Bitmap cover = result.path == null ? null : BitmapFactory.decodeFile(result.path);
                if (cover != null) {
                    background.setImageBitmap(cover);
                }
            }

            // Nothing to do here, since every error is followed by onFetched with a null path.
            @Override
            public void onError(String message, int code) {
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The Activity creates this dialog once and then reuses it, so onPrepareDialog
            // refreshes the title and message before each show.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // removeDialog(3) discards this dialog every time, so each tap builds a new one.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without this, the reused dialog would keep showing the first tapped track's text.
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(trackInfoText());
        }
    }

    /**
     * The adapter keeps the list it is given; each loaded or expanded broadcast sets a fresh
     * adapter.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> items;

        TrackAdapter(List<AudioItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty subclass; the item layout's
            // root must be a TextView for onBindViewHolder's cast.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set on every bind, so a recycled view taps through to the item now
            // at its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackClicked(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Binds a fetch result to the AudioItem it was requested for.
     */
    static final class AudioItemFetchHandler
        implements Fetcher.FetchListener
    {

        @Override
        public final void onFetched(ItemResult result)
        {
            // fetchFinished moves all UI work onto the UI thread, whichever thread delivers this
            // callback.
            mAudioPlayer.fetchFinished(item, result);
        }

        @Override
        public final void onError(String error, int err_code)
        {
            // Only codes -3 and -1 keep the message. All other error codes are dropped.
            if(err_code == -3 || err_code == -1)
                mAudioPlayer.fetchErrorMessage = error;
        }

        AudioItemFetchHandler(Audioplayer_1593492682_a474f4c262 player, AudioItem audioitem)
        {
            mAudioPlayer = player;
            item = audioitem;
        }

        private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
        final AudioItem item;
    }

    /**
     * Fills the player's track fields from fetched info. Title and duration always come from the item.
     * A null info leaves artist, album and genre empty rather than null.
     */
    static final class AudioItemTrackInfoListener
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Runs on the UI thread; the progress dialog goes before dialog 2 is shown.
            mAudioPlayer.removeDialog(3);
            // Cleared first so nothing from the previous track survives.
            mAudioPlayer.clearTrackInfo();
            mAudioPlayer.trackTitle = item.title;
            if(info != null)
            {
                // These three values are never null, because fetchFinished passes them through
                // orEmpty.
                mAudioPlayer.artist = info.artist;
                mAudioPlayer.album = info.album;
                mAudioPlayer.genre = info.genre;
            } else
            {
                mAudioPlayer.artist = "";
                mAudioPlayer.album = "";
                mAudioPlayer.genre = "";
            }
            mAudioPlayer.extra = "";
            mAudioPlayer.duration = item.duration;
            mAudioPlayer.updateFragmentTrackInfo();
            mAudioPlayer.showTrackInfo = true;
            // Starts the cover art fetch, which may replace the background after the dialog is up.
            mAudioPlayer.fetchCurrentBackgroundImage();
            mAudioPlayer.showDialog(2);
        }

        AudioItemTrackInfoListener(Audioplayer_1593492682_a474f4c262 player, AudioItem audioitem)
        {
            mAudioPlayer = player;
            item = audioitem;
        }

        final AudioItem item;
        private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
    }

    /**
     * Shows the item without fetched info. Only title and duration are known, and every other text
     * field is blanked.
     */
    static final class AudioItemDelayedTask
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Reached when the file was read but has no artist, album or genre tag, or when it
            // could not be read at all.
            mAudioPlayer.removeDialog(3);
            mAudioPlayer.clearTrackInfo();
            mAudioPlayer.fetchCurrentBackgroundImage();
            mAudioPlayer.trackTitle = item.title;
            mAudioPlayer.artist = "";
            mAudioPlayer.album = "";
            mAudioPlayer.genre = "";
            mAudioPlayer.extra = "";
            mAudioPlayer.duration = item.duration;
            // Called after every field is set, so the fragment sees the new track.
            mAudioPlayer.updateFragmentTrackInfo();
            mAudioPlayer.showTrackInfo = true;
            mAudioPlayer.showDialog(2);
        }

        AudioItemDelayedTask(Audioplayer_1593492682_a474f4c262 player, AudioItem audioitem)
        {
            mAudioPlayer = player;
            item = audioitem;
        }

        final AudioItem item;
        private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
    }

    /**
     * Shown when track info cannot be obtained. The player serves as the Toast context.
     */
    static final class ShowTrackInfoErrorTask
        implements Runnable
    {

        @Override
        public final void run()
        {
            // The progress dialog is removed first so it does not stay over the screen behind the
            // toast.
            mAudioPlayer.removeDialog(3);
            Toast.makeText(mAudioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowTrackInfoErrorTask(Audioplayer_1593492682_a474f4c262 player)
        {
            mAudioPlayer = player;
        }

        private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
    }
}
