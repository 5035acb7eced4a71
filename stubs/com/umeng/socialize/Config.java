package com.umeng.socialize;

/** Stand-in for the share SDK's settings. */
public class Config {
    public static boolean DEBUG;
}
