package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's link message (not served).
 */
public class WWMediaLink extends WWBaseMessage {
    public String thumbUrl;
    public String webpageUrl;
    public String title;
    public String description;
}
