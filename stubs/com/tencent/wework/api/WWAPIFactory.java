/*
 * Each createWWAPI call returns a new IWWAPI whose only state is the schema from registerApp;
 * sendMessage puts that schema in the intent, so it is null unless registerApp ran first. The
 * handler overload passes the sent message back as the response.
 */
package com.tencent.wework.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.wework.api.model.BaseMessage;

import java.lang.reflect.Field;

/**
 * Plain stand-in for the WeWork SDK (a sign-in/share service, not served). It finds the WeWork app
 * by its package, opens it by its launch intent, keeps the registered schema, and hands each
 * message's public fields to WeWork as Intent extras; without WeWork, sendMessage returns false.
 */
public class WWAPIFactory {
    public static final String WEWORK_PACKAGE = "com.tencent.wework";
    public static final String ACTION_SEND = "com.tencent.wework.api.SEND";

    public static IWWAPI createWWAPI(final Context context) {
        return new IWWAPI() {
            private String mSchema;

            @Override
            public boolean isWWAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEWORK_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWWAppSupportAPI() {
                return isWWAppInstalled();
            }

            @Override
            public boolean openWWApp() {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(WEWORK_PACKAGE);
                if (intent == null) return false;
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean registerApp(String schema) {
                mSchema = schema;
                return true;
            }

            @Override
            public boolean sendMessage(BaseMessage message) {
                if (!isWWAppInstalled()) return false;
                Intent intent = new Intent(ACTION_SEND).setPackage(WEWORK_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("schema", mSchema)
                        .putExtra("type", message.getClass().getSimpleName());
                try {
                    for (Field field : message.getClass().getFields()) {
                        Object value = field.get(message);
                        if (value != null) intent.putExtra(field.getName(), value.toString());
                    }
                } catch (IllegalAccessException e) {
                    return false;
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler) {
                if (!sendMessage(message)) return false;
                handler.handleResp(message);
                return true;
            }
        };
    }
}
