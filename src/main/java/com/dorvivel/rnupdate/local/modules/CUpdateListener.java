/*
 * Callback for the two ends of the update flow: a completed update and a completed check.
 */
package com.dorvivel.rnupdate.local.modules;

/**
 * 更新监听
 */
public interface CUpdateListener {
    void onUpdateComplete(); // 更新完成后回调
    void onCheckComplete(); // 检查完成后回调
}
