/*
 * Callback for license checks: success with an expiry time string, or failure with a message.
 */
package com.app.translation.mylibrary;

public interface VerificationListener {
    public void success(String time);

    public void fail(String msg);
}
