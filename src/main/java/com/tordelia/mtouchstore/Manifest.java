/*
 * Holds permission name strings as constants, so code can refer to them by field rather than by
 * repeated literal.
 */
package com.tordelia.mtouchstore;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_FINE_LOCATION="android.permission.ACCESS_FINE_LOCATION";
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
        public static final String C2D_MESSAGE="com.tordelia.mtouchstore.permission.C2D_MESSAGE";
    }
}
