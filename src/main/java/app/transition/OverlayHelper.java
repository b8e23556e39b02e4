package app.transition;

/**
 * A group's overlay, as ViewGroupSupport hands it out.
 */
interface OverlayHelper {
}
