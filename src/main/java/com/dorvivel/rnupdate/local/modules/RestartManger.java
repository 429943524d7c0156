/*
 * Shows a full-screen, non-cancelable dialog over an activity during a restart. The dialog has a
 * simulated progress bar and a tip text that appears after a timeout. The dialog, activity and
 * progress views live in static fields, so one overlay is tracked at a time. A main-looper handler
 * drives progress: each UPDATE_PROGRESS message updates the text and bar and schedules
 * mUpdateProgress 30 ms later. That runnable advances mProcess by a shrinking step and sends the
 * next message, until 100 is reached. hideRestartView dismisses the dialog on the UI thread, using
 * the stored activity when none is passed.
 */
package com.dorvivel.rnupdate.local.modules;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivel.rnupdate.R;

import java.lang.ref.WeakReference;

/**
 * 重启弹窗
 */
public class RestartManger {
     private static Dialog mSplashDialog;
     /**
      * Held weakly so the activity can still be collected; hideRestartView falls back to it when
      * called with null.
      */
     private static WeakReference<Activity> mActivity;
     private static TextView mTvProcess;
     private static ProgressBar mPbProcess;
     /**
      * Simulated percentage as a float so the small steps in mUpdateProgress accumulate.
      */
     private static float mProcess;
     private static final int UPDATE_PROGRESS = 3;

     /**
      * 显示启动页面
      * @param activity
      */
     public static void showRestartView(final Activity activity, int timeoutTips){
         // Uses layout_restart_view; layout_restart is only the fallback for a layout id of 0.
         showRestartView(activity, R.layout.layout_restart_view, timeoutTips);
     }

     /**
      * 显示启动页面
      */
     public static void showRestartView(final Activity activity, int layoutId, int timeoutTips) {

         if (null == activity) return;

         mActivity = new WeakReference<>(activity);

         if (layoutId == 0) {
             // 默认布局
             layoutId = R.layout.layout_restart;
         }

         final int finalResourceId = layoutId;
         activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // No dialog is built for a finishing activity.
                 if (!activity.isFinishing()) {
                     mSplashDialog = new Dialog(activity);
                     View view = LayoutInflater.from(activity).inflate(finalResourceId, null);
                     mSplashDialog.setContentView(view);
                     mSplashDialog.setCancelable(false);
                     mSplashDialog.setCanceledOnTouchOutside(false);
                     Window window = mSplashDialog.getWindow();
                     window.setWindowAnimations(R.style.dialog_style);  //设置窗口弹出动画

                     // 铺满全屏显示
                     window.getDecorView().setPadding(0, 0, 0, 0);
                     WindowManager.LayoutParams lp = window.getAttributes();
                     lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                     lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                     window.setAttributes(lp);
                     window.getDecorView().setBackgroundColor(Color.WHITE);

                     mTvProcess = view.findViewById(R.id.tv_process);
                     mPbProcess = view.findViewById(R.id.pb_process);

                     final TextView tvTips = view.findViewById(R.id.tv_tips);
                     // 默认20s
                     int timeout = 20000;
                     // A negative timeoutTips keeps the 20000 ms default; e.g. 5 becomes 5000 ms
                     // and 0 shows the tip at once.
                     if(timeoutTips >= 0) timeout = timeoutTips * 1000;
                     if(tvTips != null) {
                         tvTips.postDelayed(new Runnable() {
                             @Override
                             public void run() {
                                 tvTips.setVisibility(View.VISIBLE);
                             }
                         }, timeout);
                     }

                     if (!mSplashDialog.isShowing()) {
                         mSplashDialog.show();
                     }

                     // Reset so a second show starts again from zero.
                     mProcess = 0;
                     Message message = mHandler.obtainMessage();
                     message.what = UPDATE_PROGRESS;
                     message.arg1 = 0;
                     mHandler.sendMessage(message);
                     // Handling the 0% message, which is queued first, removes this pending post
                     // and schedules the tick 30 ms later instead.
                     mHandler.post(mUpdateProgress);
                 }
             }
         });
     }

     /**
      * 隐藏启动页面
      */
     public static void hideRestartView(final Activity activity) {

         Activity targetActivity = activity;

         if (null == targetActivity) {
             if (null == mActivity) return;
             targetActivity = mActivity.get();
         }

         if (null == targetActivity) return;

         final Activity finalActivity = targetActivity;

         targetActivity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // The dialog reference is cleared even when the dismiss below is skipped.
                 if (null != mSplashDialog && mSplashDialog.isShowing()) {
                     boolean isDestroyed = false;
                     // Activity.isDestroyed exists only from API 17; on older versions the
                     // activity is treated as not destroyed.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                         isDestroyed = finalActivity.isDestroyed();
                     }
                     // Dismissing is skipped for a finishing or destroyed activity.
                     if (!finalActivity.isFinishing() && !isDestroyed) {
                         mSplashDialog.dismiss();
                     }
                     mSplashDialog = null;
                 }
             }
         });
     }

    private static Runnable mUpdateProgress = new Runnable() {

        @Override
        public void run() {
            // Steps shrink as progress grows. About 21 ticks of 1.2 pass 25, about 50 of 0.9 pass
            // 70, about 51 of 0.45 pass 93, and about 47 of 0.15 reach 100. That is roughly 170
            // ticks, or about 5 s at 30 ms each.
            if (mProcess <= 25)
                mProcess += 1.2;
            else if (mProcess <= 70)
                mProcess += 0.9;
            else if (mProcess <= 93)
                mProcess += 0.45;
            else
                mProcess += 0.15;
            Message message = mHandler.obtainMessage();
            message.what = UPDATE_PROGRESS;
            // Truncated for display, e.g. 25.2 shows as 25.
            message.arg1 = (int)mProcess;
            mHandler.sendMessage(message);
            // The last tick still sends its 100 message, and the handler does not reschedule on
            // that message.
            if (mProcess >= 100) {
                mHandler.removeCallbacks(mUpdateProgress);
            }
        }
    };

    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    int val = msg.arg1;
                    if (mTvProcess != null) mTvProcess.setText("更新中" + val + "%...");
                    if (mPbProcess != null) mPbProcess.setProgress(val);
                    // A value of 100 or more ends the tick chain, leaving the bar full.
                    if (val >= 100) {
                        break;
                    } else {
                        // Only one tick chain runs, even when a tick is already queued.
                        mHandler.removeCallbacks(mUpdateProgress);
                        // The 30 ms delay sets the pace of the simulated progress.
                        mHandler.postDelayed(mUpdateProgress, 30);
                    }
                    break;
            }
        }
    };
}
