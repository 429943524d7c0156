package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's file message (not served).
 */
public class WWMediaFile extends WWBaseMessage {
    public String fileName;
    public String filePath;
}
