package callbacks;

/** Callbacks of the pressure chart views; the views call none yet. */
public interface ChartCallbacks {
}
