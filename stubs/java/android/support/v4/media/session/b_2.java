package android.support.v4.media.session;

/**
 * Stand-in for the media library's session, which MediaSessionHolder hands to SessionBase; no member
 * of it is called.
 */
public class b_2 {
}
