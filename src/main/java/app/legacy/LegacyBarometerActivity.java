package app.legacy;

import com.dranotia.barometer.domain.main.MainActivity;

/**
 * Declares no members, so everything comes from MainActivity.
 */
public class LegacyBarometerActivity extends MainActivity
{
}
