package app.legacy;

import fragments.BarometerFragmentBase;

/**
 * Declares no members, so everything comes from BarometerFragmentBase.
 */
public class LegacyBarometerFragment extends BarometerFragmentBase
{
}
