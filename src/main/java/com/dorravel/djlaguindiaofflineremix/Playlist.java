/*
 * Holds a playlist's fields and tracks as one Java-serializable object. PlaylistLoader writes it
 * whole to the app's private files and reads it back; PlaylistExpander builds a fresh one from
 * parallel resource arrays. Both helpers share LoaderState and can be cancelled from another
 * thread: the state field is volatile, and their finishing steps leave CANCELLED in place, so
 * their result getters then return null.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist and its tracks. Saved to and loaded from the app's files dir by its loader, and
 * filled with tracks from resources by its expander.
 */
public class Playlist implements Serializable {
    /**
     * Fixed so that playlists saved earlier stay readable while the fields stay compatible.
     * Changing it makes load throw an IOException for every saved file.
     */
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    String artist;
    String genre;
    String coverArt;
    /**
     * Serialized along with the playlist, so every AudioItem must itself be serializable or save
     * throws.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files dir. The file's last
     * modification is the playlist's timestamp.
     */
    static class PlaylistLoader {
        enum LoaderState { STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to cancel a load. */
        volatile LoaderState state = LoaderState.STARTED;
        /** When the loaded file was last written, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read as a playlist
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves playlist and timestamp
            // as they were.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream input = context.openFileInput(filename);
                try {
                    // The file exists at this point, because openFileInput would already have
                    // thrown FileNotFoundException.
                    timestamp = context.getFileStreamPath(filename).lastModified();
                    playlist = (Playlist) new ObjectInputStream(input).readObject();
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                fail();
                throw e;
            } catch (ClassNotFoundException | ClassCastException e) {
                fail();
                throw new IOException(e);
            }
            finish();
        }

        /** The loaded playlist; none when the load was cancelled. */
        Playlist read(Context context) {
            // A cancel that arrives after the load has finished still hides its result.
            return isCancelled() ? null : playlist;
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save runs even after a cancel and sets RUNNING over it.
            state = LoaderState.RUNNING;
            try {
                OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream out = new ObjectOutputStream(output);
                    out.writeObject(playlist);
                    out.flush();
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        private void fail() {
            // fail and finish keep CANCELLED, so a cancel during a running load or save stays
            // visible to read and isCancelled.
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }

        private void finish() {
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a copy of a playlist with one track per entry of the given arrays.
     */
    static class PlaylistExpander {
        String description;
        String artist;
        String genre;
        String coverArt;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * The arrays are parallel: files.length sets the count, and a shorter titles, descriptions
         * or trackTypes array throws ArrayIndexOutOfBoundsException. Each call appends to the same
         * list, and the cancel check before every track can stop it part way. It returns this so
         * build can follow.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        /** The expanded playlist; none when cancelled. */
        Playlist build() {
            // A cancel during or after expand gives null, even if some tracks were already added.
            if (isCancelled()) {
                return null;
            }
            // The expander's metadata fields are copied only here, so they can be assigned at any
            // time before build.
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.coverArt = coverArt;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
