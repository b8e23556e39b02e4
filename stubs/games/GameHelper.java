// Stand-in for sign-in to a games service: none can be reached here, so the helper never signs in.
package games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Games service sign-in for activities that implement {@link Listener}. No games service can be
 * reached from this build, so the helper never signs in.
 */
public class GameHelper {
    public interface Listener {
    }

    private final int clients;
    private boolean debugLogging;
    private boolean wasLoggedIn;

    public GameHelper(Activity activity, int clients) {
        this.clients = clients;
    }

    public void setGooglePlusLoggedIn(boolean loggedIn) {
        wasLoggedIn = loggedIn;
    }

    public void setListener(Listener listener) {
    }

    public void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void connect(Activity activity) {
        if (debugLogging) {
            Log.d("GameHelper", "No games service for clients " + clients + "; signed in before: " + wasLoggedIn);
        }
    }

    public boolean isSignedIn() {
        // Always false here, while the real helper reports whether its client is connected.
        return false;
    }

    public void disconnect() {
    }
}
