package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

/**
 * Plain stand-in for the WeWork SDK's event handler (not served): told of each message WeWork took.
 */
public interface IWWAPIEventHandler {
    void handleResp(BaseMessage resp);
}
