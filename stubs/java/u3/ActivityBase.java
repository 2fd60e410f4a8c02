package u3;

import android.app.Activity;

/**
 * Stand-in for the Flutter host activity that MainActivity extends in the app; the Flutter engine is
 * not rebuilt here, so this is a plain Activity.
 */
public class ActivityBase extends Activity {
}
