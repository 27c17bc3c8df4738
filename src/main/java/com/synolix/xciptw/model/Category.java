/*
 * Holds one live channel as twelve strings, set once by the constructor and only read back
 * afterwards; nothing is parsed or checked, so any value may be null. The guide activity copies
 * each channel's name, stream id, icon, EPG channel id and direct source into the maps behind its
 * lists.
 */
package com.synolix.xciptw.model;

/**
 * A live stream row of the panel (get_live_streams); each value is kept as the panel's text.
 */
public class Category {

    private String num;
    private String name;
    private String streamType;
    private String streamId;
    private String streamIcon;
    private String epgChannelId;
    private String added;
    private String categoryId;
    private String customSid;
    private String tvArchive;
    /**
     * Passed on as direct_source in the guide's channel JSON, which the guide activity hands to
     * the player through Config.LIVE_STREAMS_JSON.
     */
    private String directSource;
    private String tvArchiveDuration;

    /**
     * All twelve parameters are strings, so arguments in the wrong order still compile; they must
     * follow the field order above.
     */
    public Category(String num, String name, String streamType, String streamId,
                    String streamIcon, String epgChannelId, String added, String categoryId,
                    String customSid, String tvArchive, String directSource, String tvArchiveDuration) {
        this.num = num;
        this.name = name;
        this.streamType = streamType;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.epgChannelId = epgChannelId;
        this.added = added;
        this.categoryId = categoryId;
        this.customSid = customSid;
        this.tvArchive = tvArchive;
        this.directSource = directSource;
        this.tvArchiveDuration = tvArchiveDuration;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getAdded() {
        return added;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCustomSid() {
        return customSid;
    }

    public String getTvArchive() {
        return tvArchive;
    }

    public String getDirectSource() {
        return directSource;
    }

    public String getTvArchiveDuration() {
        return tvArchiveDuration;
    }
}
