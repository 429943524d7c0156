package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's login request (not served).
 */
public class WWAuthMessage {
    public static class Req extends BaseMessage {
        public String sch;
        public String appId;
        public String agentId;
        public String state;
    }
}
