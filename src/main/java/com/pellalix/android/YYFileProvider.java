/*
 * Extends the support FileProvider without adding any behavior.
 */
package com.pellalix.android;

import android.support.v4.content.FileProvider;

public class YYFileProvider extends FileProvider {
}
