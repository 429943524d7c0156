package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's text message (not served).
 */
public class WWMediaText extends WWBaseMessage {
    public String text;

    public WWMediaText(String text) {
        this.text = text;
    }
}
