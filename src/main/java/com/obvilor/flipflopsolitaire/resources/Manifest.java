/*
 * Groups one compile-time permission-name string constant under a nested class, referenced as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.obvilor.flipflopsolitaire.resources;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
