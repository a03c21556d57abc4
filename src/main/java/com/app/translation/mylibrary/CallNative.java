/*
 * Binds Java calls to a native library that sets up, releases and runs language engines, registers
 * word-replacement rules and stores or checks license data such as an expiry time, a capability
 * string and a device identifier; instances hold the Context passed in by callers.
 */
package com.app.translation.mylibrary;

import android.content.Context;

import java.io.File;

public class CallNative {
    public Context context;

    public CallNative(Context context) {
        this.context = context;
    }

    static {
        // Runs once when the class loads, so every native method below can be resolved before any
        // instance exists; if the library cannot be found, class loading fails.
        System.loadLibrary("native-lib");
    }

    public native void addRule(String originalWord, String targetWord, String language);

    public native int init(String language);

    public native void release(String language);

    public native String translation(String originalText,String language);

    public native String getKey();
    public native void saveTime(String time);
    public native void saveCapKey(String str);
    public native String getCapKey();
    public native void saveMd5(String md5);
    public native String getUniqueId();
    public native static String url();
    public native boolean getIsInit();
    public native boolean verification();
    public native boolean getIsAuthorized(String server_key);
    public native String getExpirationDate();

    private void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        } else if (fileOrDirectory.exists()) {
            fileOrDirectory.delete();
        }
    }
}
