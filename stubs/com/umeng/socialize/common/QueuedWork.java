package com.umeng.socialize.common;

/** Stand-in for the share SDK's work queue setting; the stand-in runs no work of its own. */
public class QueuedWork {
    public static boolean isUseThreadPool;
}
