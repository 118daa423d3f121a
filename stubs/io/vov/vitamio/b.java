/*
 * Stand-in for Vitamio's libraries-ready check (io.vov.vitamio.b), which no registry serves. The
 * stand-in plays through Android's own player, so there is no native library to unpack.
 */
package io.vov.vitamio;

import android.content.Context;

public class b {
    public static boolean a(Context context) {
        return true;
    }
}
