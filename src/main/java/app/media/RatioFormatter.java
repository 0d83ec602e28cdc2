package app.media;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a quotient with a DecimalFormat pattern, e.g. milliseconds as seconds for FFmpeg's
 * afade options: formatRatio(1500, 1000, "0.000") gives "1.500".
 */
public class RatioFormatter {

    /**
     * The decimal point is always '.', whatever the device locale, because the text also goes
     * into FFmpeg arguments. A zero denominator gives "0" in the pattern's shape.
     */
    public static String formatRatio(int numerator, int denominator, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        if (denominator == 0) {
            return format.format(0);
        }
        return format.format((double) numerator / denominator);
    }
}
