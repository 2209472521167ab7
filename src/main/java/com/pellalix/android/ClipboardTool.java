/*
 * Copies text to the system clipboard and reads text from it. The ClipboardManager is fetched
 * lazily from the current activity and cached in a static field, so after whichever method runs
 * first, both share one manager.
 */
package com.pellalix.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardTool {
    private static ClipboardManager clipboardManager;

    static public void copyTextToClipboard(String text) {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) ActivityManager.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        // Null text is ignored and leaves the clipboard unchanged rather than clearing it.
        if (clipboardManager != null && text != null) {
            ClipData data = ClipData.newPlainText("data", text);
            clipboardManager.setPrimaryClip(data);
        }
    }

    static public String getTextClipboard() {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) ActivityManager.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        // Stays empty when the clipboard is unavailable or empty, or when its first item has no
        // text.
        String data = "";
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                // 非文本内容（如 URI、Intent）时 getText() 返回 null
                CharSequence text = clipData.getItemAt(0).getText();
                if (text != null) {
                    data = text.toString();
                }
            }
        }
        return data;
    }
}
