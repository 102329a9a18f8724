/*
 * Holds the name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.syrilin.mxl.leadpod;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syrilin.mxl.leadpod.permission.C2D_MESSAGE";
    }
}
