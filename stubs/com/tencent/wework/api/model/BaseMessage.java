package com.tencent.wework.api.model;

/**
 * Plain stand-in for the WeWork SDK's message base (not served).
 */
public class BaseMessage {
}
