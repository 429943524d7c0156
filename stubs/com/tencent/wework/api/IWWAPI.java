package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

/**
 * Plain stand-in for the WeWork SDK's API (a sign-in/share service, not served): see WWAPIFactory.
 */
public interface IWWAPI {
    boolean isWWAppInstalled();

    boolean isWWAppSupportAPI();

    boolean openWWApp();

    boolean registerApp(String schema);

    boolean sendMessage(BaseMessage message);

    boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler);
}
