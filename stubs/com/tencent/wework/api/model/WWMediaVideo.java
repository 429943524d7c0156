package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's video message (not served).
 */
public class WWMediaVideo extends WWBaseMessage {
    public String fileName;
    public String filePath;
}
