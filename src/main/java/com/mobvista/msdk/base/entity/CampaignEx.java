/*
 * A plain mutable holder for a campaign's id, notice and click URLs, video length and bty. Each
 * field has one getter and one setter, and no value is checked. Fields stay null or zero until
 * they are set.
 */
package com.mobvista.msdk.base.entity;

/**
 * Description: a campaign (an ad offer with its video).
 */
public class CampaignEx {
    private String id;
    private String noticeUrl;
    private String clickURL;
    private int videoLength;
    private int bty;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public int getBty() {
        return bty;
    }

    public void setBty(int bty) {
        this.bty = bty;
    }
}
