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

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
