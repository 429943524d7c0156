/*
 * Declares the callbacks a file transfer reports through: start, progress with byte counts and a
 * done flag, success with an item id, failure with a message, and cancellation.
 */
package com.dorvivel.rnupdate.local.innerInstall.utils;

/**
 * 文件进度回调封装
 */
public abstract class AbsFileProgressCallback {
	public abstract void onStart();
	public abstract void onProgress(long progress, long total, boolean uploadDone);
	public abstract void onSuccess(String itemId);
	public abstract void onFailed(String errMsg);
	public abstract void onCancle();
}
