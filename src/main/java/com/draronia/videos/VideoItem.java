/*
 * Holds the data for one gallery video as public mutable fields, filled by either of two
 * constructors.
 */
package com.draronia.videos;

/**
 * A single video entry.
 */
public class VideoItem {
    public String id;
    public String title;
    public String description;
    public String thumbnailUrl;
    public String telegramLink;
    public String category;
    public int viewCount;
    /**
     * Neither constructor sets createdAt, so it stays null unless it is assigned directly.
     */
    public String createdAt;

    public VideoItem(String id, String title, String description, String thumbnailUrl, String telegramLink, String category, int viewCount) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
        this.telegramLink = telegramLink;
        this.category = category;
        this.viewCount = viewCount;
    }

    // Short form: subtitle is stored as description, emoji as category
    public VideoItem(String title, String subtitle, String emoji, String telegramLink) {
        // This form leaves id and thumbnailUrl null and viewCount 0, so the adapter loads no image
        // and hides the view badge for such items.
        this.title = title;
        this.description = subtitle;
        this.category = emoji;
        this.telegramLink = telegramLink;
    }
}
