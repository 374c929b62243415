/*
 * Holds a playlist track's URL, title, description and type, and is Serializable with a fixed
 * serialVersionUID. The player fetches url through the cache and fills duration only after reading
 * the file's tags, so duration is null until then.
 */
package com.dorravel.djlaguindiaofflineremix;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    String url;
    String title;
    String description;
    String trackType;
    /** Read from the file's tags, as minutes and seconds. */
    String duration;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
