package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's image message (not served).
 */
public class WWMediaImage extends WWBaseMessage {
    public String fileName;
    public String filePath;
}
