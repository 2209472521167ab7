/*
 * Defines two sets of integer request codes, one for permission requests and one for activity
 * results, so a callback can route a code with isGPermissions or isGActivityResult. A code in
 * neither set matches neither method.
 */
package com.pellalix.config;

public class YYConfig {

    public static final String YY_VERSION = "23032920v"+"-"+"loadSo";

    public static final int AUTHORITY_REQ_TAPE = 1150;
    public static final int AUTHORITY_REQ_CAMERA = 1151;
    public static final int AUTHORITY_REQ_IMG_STORAGE = 1152;
    public static final int AUTHORITY_REQ_1_STORAGE = 1153;
    public static final int AUTHORITY_REQ_2_STORAGE = 1154;
    public static final int AUTHORITY_ACT_CAPTURE = 1350;
    public static final int AUTHORITY_ACT_ALBUM = 1351;
    public static final int AUTHORITY_ACT_CROP = 1352;

    /**
     * True only for the five codes 1150 to 1154. For example, 1153 passes and 1350 fails.
     */
    public static boolean  isGPermissions(int requestCode){
        return  requestCode == AUTHORITY_REQ_TAPE
                ||requestCode == AUTHORITY_REQ_CAMERA
                ||requestCode == AUTHORITY_REQ_IMG_STORAGE
                ||requestCode == AUTHORITY_REQ_1_STORAGE
                ||requestCode == AUTHORITY_REQ_2_STORAGE;
    }

    /**
     * True only for 1350, 1351 and 1352, so a permission code such as 1151 is rejected here.
     */
    public static boolean  isGActivityResult(int requestCode){
        return  requestCode == AUTHORITY_ACT_CAPTURE
                ||requestCode == AUTHORITY_ACT_ALBUM
                ||requestCode == AUTHORITY_ACT_CROP;
    }
}
