package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's host activity that MainActivity extends in the app; the Flutter engine is
 * not rebuilt here, so this is a plain Activity.
 */
public class FlutterActivity extends Activity {
}
