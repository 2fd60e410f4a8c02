/*
 * Removes the splash screen view as soon as its exit starts, without playing any custom exit
 * animation.
 */
package app.service;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {

    @Override
    public final void onSplashScreenExit(SplashScreenView splashScreenView) {
        splashScreenView.remove();
    }
}
