package com.dorvivel.yjroottools.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Replacement for the yjroottools base module (not served): a plain ReactContextBaseJavaModule.
 */
public abstract class CBaseModule extends ReactContextBaseJavaModule {
    public CBaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
