package sources;

import model.TrendPeriod;

/**
 * Groups the listener through which a changed altitude-source setting is applied again.
 */
public class SourceList {

    /** Asked to apply a changed altitude-source setting again. */
    public interface RefreshListener {
        void refreshSource(TrendPeriod source);
    }
}
