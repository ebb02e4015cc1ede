/*
 * Models one stream item (author, content, link) and flattens it into a Timeline record for
 * display. update() derives the cached title, comment, image and type from the content and its
 * nested media, and getTimelineItem() only reads those cached fields, so update() must run first
 * or the record gets null title, description and thumbnail and type 0. The getCalculated* and
 * getMain* helpers fall back through the first photo, first link and first video, and each returns
 * null when content, media or a list is missing. getKey hashes author id, network and timestamp
 * into a numeric id.
 */
package com.nordatec.timeline.model;

import android.text.Html;
import android.text.TextUtils;

import com.nordatec.greendao.model.Timeline;
import com.nordatec.helper.TimeFormatter;
import com.nordatec.utils.HashUtils;
import com.nordatec.utils.StringUtils;

import java.util.ArrayList;

public class StreamDetails {

    /**
     * Item type codes chosen by update() and written to the timeline record as their decimal
     * string, so BOTH_PHOTO_TEXT is stored as "3".
     */
    public final static int EMPTY = -1;
    public final static int ONLY_PHOTO = 0;
    public final static int ONLY_TEXT = 1;
    public final static int WITH_VIDEO = 2;
    public final static int BOTH_PHOTO_TEXT = 3;

    public final static int MEDIA_PHOTOS = 0;
    public final static int MEDIA_LINKS  = 1;
    public final static int MEDIA_VIDEOS = 2;
    public final static int MEDIA_AUDIOS = 3;

    /**
     * Threshold for timestamp units: values above it are passed to the formatter as they are,
     * values at or below it are multiplied by 1000 first.
     */
    private final static long MAX_YEAR = 4102444800L;

    private String mContentTitle;
    private String mContentComment;
    private String mMainImage;
    private String mMainOriginalImage;
    /**
     * Starts at 0, which reads as ONLY_PHOTO until update() assigns a type.
     */
    private int mType;
    private Author author;
    private Content content;
    private Long timestamp;
    private MediaItem link;

    public int getItemType() {
        return mType;
    }

    public StreamDetails() {
    }

    public StreamDetails(Author author, Content content, Long timestamp,
            MediaItem link) {
        this.author = author;
        this.content = content;
        this.timestamp = timestamp;
        this.link = link;
    }

    public Author getAuthor() {
        // Never returns null: a missing author yields a fresh empty Author whose getters return
        // null, so callers can chain getDisplayName or getId without a null check.
        return author == null ? new Author() : author;
    }

    public Media getContentMedia() {
        return content == null ? null : content.getMedia();
    }

    public String getContentDesc() {
        return content == null ? null : content.getDescription();
    }

    public String getContentComment() {
        return content == null ? null : content.getComment();
    }

    public String getContentTitle() {
        return content == null ? null : content.getTitle();
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Builds a new Timeline from the fields cached by update(); it does not call update() itself.
     */
    public Timeline getTimelineItem() {
        Timeline item = new Timeline();
        item.setContentUrl(getLink());
        // Html.fromHtml drops markup and decodes entities, so the stored description, and the
        // title below, are plain text.
        if (mContentComment != null) {
            item.setDesc(Html.fromHtml(mContentComment).toString());
        }
        item.setSource(getAuthor().getDisplayName());

        // Protocol-relative image addresses starting with // get an http: scheme; this rewrites
        // the cached field itself, so later getMainImageUrl calls return the prefixed value too.
        if(!StringUtils.isEmpty(mMainImage) && mMainImage.startsWith("//")){
            mMainImage = "http:" + mMainImage;
        }
        item.setThumbnail(mMainImage);
        // Example: a timestamp of 1500000000 is not above MAX_YEAR, so it is treated as seconds
        // and formatted as 1500000000000 ms; the next line stores the raw value unchanged.
        item.setFormattedDate(TimeFormatter.getFeedItemDate(timestamp > MAX_YEAR ? timestamp : timestamp * 1000));
        item.setTimestamp(timestamp);
        if (mContentTitle != null) {
            item.setTitle(Html.fromHtml(mContentTitle).toString());
        }

        item.setType(String.valueOf(mType));
        return item;
    }

    public String getLink() {
        return link == null ? null : link.getUrl();
    }

    /**
     * Falls back in order: content title, first photo title, first link title, first video title,
     * with empty strings counting as missing; when all are empty it returns the video title as
     * found, which may be null or empty.
     */
    public String getCalculatedTitle() {

        String title = getContentTitle();
        if (StringUtils.isEmpty(title)) {
            title = getMainPhotoTitle();
        }

        if (StringUtils.isEmpty(title)) {
            title = getMainLinkTitle();
        }

        if (StringUtils.isEmpty(title)) {
            title = getMainVideoTitle();
        }

        return title;
    }

    /**
     * List variant that puts the content description ahead of any media title: content title, then
     * description, then getCalculatedTitle.
     */
    public String getCalculatedListTitle() {

        String title = getContentTitle();
        if (StringUtils.isEmpty(title)) {
            title = getContentDesc();
        }

        if (StringUtils.isEmpty(title)) {
            title = getCalculatedTitle();
        }

        return title;
    }

    /**
     * Returns a media title only when the heading came from the content title itself: the photo
     * title first, else the link title, else the video title, which may be null. When the heading
     * came from a media title, or there is no heading, the result is null.
     */
    public String getCalculatedSubTitle() {

        String title = getCalculatedTitle();

        if (title == null) {
            return null;
        }

        String photoTitle = getMainPhotoTitle();
        String linkTitle = getMainLinkTitle();
        String contentTitle = getContentTitle();
        String videoTitle = getMainVideoTitle();

        if (title.equals(contentTitle)) {
            if (StringUtils.isEmpty(photoTitle)) {
                if (!StringUtils.isEmpty(linkTitle)) {
                    return linkTitle;
                } else {
                    return videoTitle;
                }
            }
            return photoTitle;
        }

        return null;
    }

    /**
     * Takes the first non-empty of the first photo URL, the first link's image URL and the first
     * video thumbnail.
     */
    public String getCalculatedImage() {
        String image = getMainPhoto();

        if (StringUtils.isEmpty(image)) {
            image = getMainLinkPhoto();
        }

        if (StringUtils.isEmpty(image)) {
            image = getMainVideoImg();
        }

        return image;
    }

    public String getMainPhoto() {
        MediaItem photo = getFirstPhoto();
        return photo == null ? null : photo.getUrl();
    }

    /**
     * Original image of the first photo only; it does not fall back to links or videos.
     */
    public String getMainOriginalPhoto() {
        MediaItem photo = getFirstPhoto();
        return photo == null ? null : photo.getOriginalImage();
    }

    public String getMainPhotoTitle() {
        MediaItem image = getFirstPhoto();
        return image == null ? null : image.getTitle();
    }

    /**
     * Returns the first photo, or null when content, media or the photo list is missing or empty;
     * getFirstLink and getFirstVideo follow the same pattern for their lists.
     */
    private MediaItem getFirstPhoto(){
        Media media = getContentMedia();
        return media == null || media.getPhotos() == null
                || media.getPhotos().size() == 0 ? null
                : media.getPhotos().get(0);
    }

    public String getMainLink() {
        MediaItem link = getFirstLink();
        return link == null ? null : link.getUrl();
    }

    public String getMainLinkTitle() {
        MediaItem link = getFirstLink();
        return link == null ? null : link.getTitle();
    }

    /**
     * Null when there is no link or when the link carries no image.
     */
    public String getMainLinkPhoto() {
        MediaItem link = getFirstLink();
        return link == null || link.getImage() == null ? null : link
                .getImage().getUrl();
    }

    private MediaItem getFirstLink(){
        Media media = getContentMedia();
        return media == null || media.getLinks() == null
                || media.getLinks().size() == 0 ? null : media.getLinks().get(0);
    }

    public String getVideoDescription() {
        MediaItem video = getFirstVideo();
        return video == null ? null : video.getDescription();
    }

    public String getMainVideoTitle() {
        MediaItem video = getFirstVideo();
        return video == null ? null : video.getTitle();
    }

    public String getMainVideoImg() {
        MediaItem video = getFirstVideo();
        return video == null ? null : video.getThumbnailUrl();
    }

    private MediaItem getFirstVideo(){
        Media media = getContentMedia();
        return media == null || media.getVideos() == null
                || media.getVideos().size() == 0 ? null
                : media.getVideos().get(0);
    }

    /**
     * Recomputes every cached field from content and media; call it after the content is set and
     * before getTimelineItem or the cached getters.
     */
    public void update() {
        // Titles over 200 characters are cut to their first 195, so a 250-character title becomes
        // 195 and a 200-character one stays whole; an empty result leaves the previous
        // mContentTitle in place.
        String contentTitle = getCalculatedListTitle();
        if (!StringUtils.isEmpty(contentTitle)) {
            mContentTitle = contentTitle;
            if (mContentTitle.length() > 200) {
                mContentTitle = mContentTitle.substring(0, 195);
            }
        }

        // Description takes priority over comment; if the description is empty, the comment is
        // taken even when it is itself empty or null.
        String contentComment = getContentDesc();
        if (!StringUtils.isEmpty(contentComment)) {
            mContentComment = contentComment;
        } else {
            mContentComment = getContentComment();
        }

        mMainImage = getCalculatedImage();
        // The original image comes only from the first photo, even when mMainImage came from a
        // link or a video.
        mMainOriginalImage = getMainOriginalPhoto();

        // only photo
        if (mMainImage != null && mContentComment == null
                && mContentTitle == null) {
            // This check and the next three split on whether an image exists and whether any text
            // exists; the cases are disjoint, so exactly one of them assigns mType. For example,
            // an image with a title but no comment gives BOTH_PHOTO_TEXT.
            mType = ONLY_PHOTO;
        }

        // both photo and text
        if (mMainImage != null
                && (mContentComment != null || mContentTitle != null)) {
            mType = BOTH_PHOTO_TEXT;
        }

        // only text
        if (mMainImage == null
                && (mContentComment != null || mContentTitle != null)) {
            // Text here means non-null, so an empty comment string still selects ONLY_TEXT or
            // BOTH_PHOTO_TEXT.
            mType = ONLY_TEXT;
        }

        // empty text
        if (mMainImage == null && mContentComment == null
                && mContentTitle == null) {
            mType = EMPTY;
        }
        // Any item link containing youtube overrides the type chosen above with WITH_VIDEO,
        // whatever the images or text.
        if (getLink() != null && getLink().contains("youtube")) {
            mType = WITH_VIDEO;
        }
    }

    public String getCalculatedContentTitle() {
        return mContentTitle;
    }

    public String getCalculatedContentComment() {
        return mContentComment;
    }

    public String getMainImageUrl() {
        return mMainImage;
    }

    public String getMainOriginalImageUrl() {
        return mMainOriginalImage;
    }

    /**
     * Missing author id or network become empty strings. A null timestamp falls back to the
     * current time, so such an item gets a different key on each call.
     */
    public long getKey() {
        String authorname = getAuthor().getId();
        if (TextUtils.isEmpty(authorname)) {
            authorname = "";
        }
        String authortype = getAuthor().getNetwork();
        if (TextUtils.isEmpty(authortype)) {
            authortype = "";
        }
        Long time = getTimestamp();
        if (time == null) {
            time = System.currentTimeMillis();
        }

        return HashUtils.generateId(authorname, authortype, time);
    }

    /**
     * Inner, non-static class, so every Author instance is tied to an enclosing StreamDetails.
     */
    public class Author {

        private String network;
        private String id;
        private String displayName;
        private MediaItem avatar;
        private MediaItem profile;
        private Long ref;

        public Author() {
        }

        public Author(String network, String id, String displayName,
                MediaItem avatar, MediaItem profile) {
            this.network = network;
            this.id = id;
            this.displayName = displayName;
            this.avatar = avatar;
            this.profile = profile;
        }

        /**
         * Hashes id and network as stored, without the empty-string replacement the outer getKey
         * applies.
         */
        public long getKey() {
            return HashUtils.generateId(id, network);
        }

        public String getNetwork() {
            return network;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Avatar and profile are media items; only their URLs are exposed, and each is null when
         * its item is absent.
         */
        public String getAvatar() {
            return avatar == null ? null : avatar.getUrl();
        }

        public String getProfileUrl() {
            return profile == null ? null : profile.getUrl();
        }

        public Long getRef() {
            return ref;
        }
    }

    /**
     * Text and media of one item; update() reads description and comment separately and prefers
     * the description.
     */
    public class Content {

        private Media media;
        private String description;
        private String title;
        private String comment;

        public Content() {
        }

        public Content(Media media, String description, String title,
                String comment) {
            this.media = media;
            this.description = description;
            this.title = title;
            this.comment = comment;
        }

        public Media getMedia() {
            return media;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * Media lists by kind; any of them may be null, which the outer getFirstPhoto, getFirstLink
     * and getFirstVideo check before indexing.
     */
    public class Media {

        private ArrayList<MediaItem> photos;
        private ArrayList<MediaItem> links;
        private ArrayList<MediaItem> videos;
        private ArrayList<MediaItem> audios;

        public Media() {
        }

        /**
         * Sets only the photo list; links, videos and audios stay null.
         */
        public Media(ArrayList<MediaItem> photos) {
            this.photos = photos;
        }

        public ArrayList<MediaItem> getPhotos() {
            return photos;
        }

        public ArrayList<MediaItem> getLinks() {
            return links;
        }

        public ArrayList<MediaItem> getAudios() {
            return audios;
        }

        public ArrayList<MediaItem> getVideos() {
            return videos;
        }
    }

}
