package app;

import android.support.v4.media.session.b_2;

/**
 * Keeps the media session that it is given.
 */
public class SessionBase {
    public final b_2 session;

    public SessionBase(b_2 session) {
        this.session = session;
    }
}
