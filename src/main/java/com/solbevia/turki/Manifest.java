/*
 * Holds the package's permission names as string constants in a nested class; instances carry no
 * state.
 */
package com.solbevia.turki;

    public final class Manifest {
        public Manifest() {
        }

        public static final class permission {
            public static final String C2D_MESSAGE = "com.solbevia.turki.permission.C2D_MESSAGE";
            public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";

            public permission() {
            }
        }
}
