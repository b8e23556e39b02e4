package app.legacy;

import activities.BarometerActivityBase;

/**
 * Declares no members, so everything comes from BarometerActivityBase.
 */
public class LegacyBarometerActivity extends BarometerActivityBase
{
}
