package com.zy.callrecord;

/**
 * Permission strings carry the release package name, so they must match the manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zy.callrecord_release.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.zy.callrecord_release.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.zy.callrecord_release.permission.MIPUSH_RECEIVE";
    }
}
