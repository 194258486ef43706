package android.support.v7.a;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base (android.support.v7.a.d):
 * here a plain {@link Activity}.
 */
public class d extends Activity {
}
