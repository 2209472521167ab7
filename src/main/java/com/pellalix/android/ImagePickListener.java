/*
 * Receives the big and small avatar file paths, or two nulls when the pick fails.
 */
package com.pellalix.android;

public interface ImagePickListener {
    public void onPick(String bigAvatarPath, String smallAvatarPath);
}
