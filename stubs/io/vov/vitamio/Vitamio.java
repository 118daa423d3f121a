/*
 * Stand-in for Vitamio's libraries-ready check (io.vov.vitamio.Vitamio), which no registry serves.
 * The stand-in plays through Android's own player, so there is no native library to unpack.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
