/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which cannot run outside an app built by
 * the Android Gradle plugin (its resources must be merged). Cordova's CordovaInterface.getActivity()
 * returns this type; here it is a plain Activity so that Cordova compiles and runs under Robolectric.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
