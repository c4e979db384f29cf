// Stand-in for the support library's ActionBarActivity, which no reachable registry serves.
// The screens call only Activity's own members, so it adds none.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the library's action bar support.
 */
public class ActionBarActivity extends Activity {
}
