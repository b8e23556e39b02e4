/*
 * Builds the spannable texts for pressure values. formatNumber is the core: it fixes the number of
 * decimals, rounds half up, forces space grouping and a comma decimal, and shrinks the first group
 * space. formatStyled converts an hPa value to the unit chosen in AppPreferences and picks the
 * decimals for that unit. formatDisplay and format build on formatStyled, adding a sign or the
 * unit label.
 */
package app.barometer;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.dranotia.barometersensor.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import model.PressureUnit;

/**
 * Pressure and altitude texts: space grouping, comma decimal (as "1 013,3"), values in the chosen unit.
 */
public class PressureFormatter {

    public static SpannableStringBuilder formatNumber(double value, int decimals) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Starts from the default locale's number format, so grouping follows that format, but the
        // separators are overridden below and do not depend on the locale.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // The symbols object is changed and then set back on the format, so the changes take
        // effect.
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        symbols.setMinusSign('-');
        decimalFormat.setDecimalFormatSymbols(symbols);
        // Equal minimum and maximum fix the decimals: with 1, the value 1013 gives "1 013,0" and
        // 1013.25 rounds half up to "1 013,3".
        decimalFormat.setMinimumFractionDigits(decimals);
        decimalFormat.setMaximumFractionDigits(decimals);
        sb.append(decimalFormat.format(value));
        // Only the first space is found, so for values of a million or more the later group spaces
        // keep full size; a value without grouping, such as "998,2", gets no span.
        int space = sb.toString().indexOf(' ');
        if (space > 0) {
            // The span covers just the one space character (for "1 013,3", indexes 1 to 2) and
            // draws it at 40 % size.
            sb.setSpan(new RelativeSizeSpan(0.4f), space, space + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * The float is widened to double before formatting; rounding to the given decimals hides the
     * widening's binary tail.
     */
    public static SpannableStringBuilder format(float value, int decimals) {
        return formatNumber(value, decimals);
    }

    /** hPa value in the chosen unit, without the unit: two decimals for inHg, one otherwise. */
    public static SpannableStringBuilder formatStyled(Double hPa, Context context) {
        // inHg values are about thirty times smaller than hPa, so they get a second decimal; every
        // other unit gets one.
        int decimals = AppPreferences.getPressureUnits(context) == PressureUnit.inHG ? 2 : 1;
        return formatNumber(UnitConverter.convertPressureFromHpa(context, hPa), decimals);
    }

    /** A difference in hPa, signed, in the chosen unit with its label. */
    public static SpannableStringBuilder formatDisplay(double diffHpa, Context context) {
        // A "+" is added only for values above zero; negative values get their minus sign from the
        // formatter, and zero gets no sign.
        SpannableStringBuilder sb = new SpannableStringBuilder(diffHpa > 0 ? "+" : "");
        return sb.append(formatStyled(diffHpa, context)).append(" ").append(unitLabel(context));
    }

    /** Notification text: value and unit label. */
    public static SpannableStringBuilder format(double hPa, Context context) {
        return formatStyled(hPa, context).append(" ").append(unitLabel(context));
    }

    /**
     * Any unit not listed, hPa included, falls to the hPa label.
     */
    private static String unitLabel(Context context) {
        switch (AppPreferences.getPressureUnits(context)) {
            case mBar:
                return context.getString(R.string.mbar);
            case inHG:
                return context.getString(R.string.in_hg);
            case mmHG:
                return context.getString(R.string.mmhg);
            default:
                return context.getString(R.string.hpa);
        }
    }
}
