package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's share message base (not served): who shares.
 */
public class WWBaseMessage extends BaseMessage {
    public String appPkg;
    public String appName;
    public String appId;
    public String agentId;
}
