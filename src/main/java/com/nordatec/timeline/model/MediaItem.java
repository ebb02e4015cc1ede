package com.nordatec.timeline.model;

/**
 * Media entry of a stream item: a photo, link, video or avatar. A link's preview image is a
 * MediaItem of its own.
 */
public class MediaItem {

    private String url;

    private String original_image;

    private String title;

    private String description;

    private String thumbnail_url;

    private MediaItem image;

    public String getUrl() {
        return url;
    }

    public String getOriginalImage() {
        return original_image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnail_url;
    }

    public MediaItem getImage() {
        return image;
    }
}
