package app.service;

import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.mellelio.xplayer.MainActivity;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {

    @Override
    public final void onSplashScreenExit(SplashScreenView splashScreenView) {
        int defaultValue = MainActivity.ZERO;

        // Removing the view right away skips any exit animation.
        splashScreenView.remove();
    }
}
