/*
 * Callback pair reporting a download's success, or its failure with a numeric code.
 */
package com.app.translation.mylibrary;

public interface DownLoadListener {
    void success();
    void failure(int code);
}
