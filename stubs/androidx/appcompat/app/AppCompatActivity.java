/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which is not served on Maven Central.
 * It adds nothing to the platform Activity: its callers use only Activity's own members.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
