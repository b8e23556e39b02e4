/*
 * Hands out a key as raw bytes through a single method.
 */
package validation;

public interface KeyProvider {
    byte[] getKey();
}
