/*
 * Flutter host activity that, on Android 12 and later, attaches a custom splash-screen
 * exit-animation listener before Flutter starts.
 */
package com.mellelio.xplayer;

import android.os.Build;
import android.os.Bundle;

import app.service.SplashExitListener;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
  public static final int ZERO = 0;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // getSplashScreen exists only from API 31, so older devices skip the listener and keep the
    // default splash exit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getSplashScreen().setOnExitAnimationListener(new SplashExitListener());
    }
    super.onCreate(savedInstanceState);
  }
}
