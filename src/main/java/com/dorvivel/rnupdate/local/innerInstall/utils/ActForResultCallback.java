/*
 * Callback that receives an activity result code and the intent returned with it.
 */
package com.dorvivel.rnupdate.local.innerInstall.utils;

import android.content.Intent;

/**
 * onActivityResult 回调接口
 */
public interface ActForResultCallback {
    void onActivityResult(int resultCode, Intent data);
}
