/*
 * The implementing activity supplies the app id that the library records it under.
 */
package app.base;

/**
 * Implemented by an activity that names its app to the app library (launch counting, rating).
 */
public interface AppIdentity {
    String getAppId();
}
