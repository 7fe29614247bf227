/*
 * Sets up process-wide static state when the application is created: the context, database helper,
 * instance, main-thread handler and id, and CacheUtil's two typefaces. It also installs
 * CrashHandler. These statics hold their values only after onCreate has run. activities lets
 * finishAll close every tracked screen at once.
 */
package com.synoza.video.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

import com.synoza.video.db.DBOpenHelper;
import com.synoza.video.exception.CrashHandler;
import com.synoza.video.utils.CacheUtil;

import java.util.HashSet;
import java.util.Set;

public class GlobalApplication extends Application {

    public static DBOpenHelper mDBOpenHelper;
    private static Handler mMainThreadHandler;
    /**
     * Stays -1 until onCreate records the main thread's id.
     */
    private static int mMainThreadId = -1;
    private static GlobalApplication mInstance;
    public static Context mContext;

    //存放activity的集合
    public static Set<android.content.Context> activities = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化全局的 context 和 handler
        initResource();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }

    private void initResource() {

        mContext = getApplicationContext();

        mDBOpenHelper = new DBOpenHelper(mContext);

        mInstance = this;
        // Created in onCreate, so it binds to the main thread's looper.
        mMainThreadHandler = new Handler();

        //主线程 ID
        mMainThreadId = android.os.Process.myTid();

        CacheUtil.phoneticFace=Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
        CacheUtil.tnrFace=Typeface.createFromAsset(getAssets(), "font/timesnewroman.ttf");

    }

    public static GlobalApplication getApplication() {
        return mInstance;
    }

    public Handler getMainThreadHandler() {
        return mMainThreadHandler;
    }

    public static int getMainThreadId() {
        return mMainThreadId;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // onTerminate is not called on real devices, so this close runs only in emulated
        // processes.
        mDBOpenHelper.close();
    }

    public static void finishAll() {
        for (android.content.Context context : activities) {
            ((Activity)context).finish();
        }
        // The set is cleared after the loop, not inside it, because removing from a HashSet during
        // for-each iteration throws ConcurrentModificationException.
        activities.clear();
    }
}
