/*
 * Holds the app's permission names as compile-time string constants in a nested permission class,
 * so code can refer to them without repeating the literals.
 */
package com.rallato.xiaoningpai;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.rallato.xiaoningpai.permission.C2D_MESSAGE";
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String JPUSH_MESSAGE = "com.rallato.xiaoningpai.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.rallato.xiaoningpai.permission.MIPUSH_RECEIVE";
    }
}
