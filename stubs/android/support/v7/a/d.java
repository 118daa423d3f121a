/*
 * Stand-in for the support library's compat activity (android.support.v7.a.d), which no registry
 * serves: a plain Activity.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
