/*
 * Passes the supplied session object unchanged to the inherited base constructor.
 */
package app.media;

import app.SessionBase;

public final class MediaSessionHolder extends SessionBase {

    public MediaSessionHolder(android.support.v4.media.session.b_2 session) {
        super(session);
    }
}
