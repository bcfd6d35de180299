/*
 * Declares the same permission-name constant value, reachable as Manifest.permission.C2D_MESSAGE
 * from this package.
 */
package com.vungle.warren;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
