/*
 * Returns the exception's detail message unchanged, which can be null.
 */
package app.util;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ErrorMessages {
    public static String getMessage(ForegroundServiceStartNotAllowedException exception) {
        return exception.getMessage();
    }
}
