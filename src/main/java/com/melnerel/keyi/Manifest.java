/*
 * Holds Android permission names as string constants: one platform permission and one named under
 * this app's own package.
 */
package com.melnerel.keyi;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final java.lang.String JPUSH_MESSAGE="com.melnerel.keyi.permission.JPUSH_MESSAGE";
    }
}
