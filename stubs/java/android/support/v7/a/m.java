/*
 * Stand-in: the support library's compat Activity, under the short name that the app's
 * activities extend. No registry serves it under this name; it is a plain Activity here.
 */
package android.support.v7.a;

import android.app.Activity;

public class m extends Activity {
}
