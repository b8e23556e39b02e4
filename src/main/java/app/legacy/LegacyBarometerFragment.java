package app.legacy;

import app.barometer.presenter.BarometerFragment;

/**
 * Declares no members, so everything comes from BarometerFragment.
 */
public class LegacyBarometerFragment extends BarometerFragment
{
}
