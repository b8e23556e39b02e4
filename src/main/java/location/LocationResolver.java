package location;

/** A request to turn location on in the system settings, handed to the screen that can show it. */
public class LocationResolver {
}
