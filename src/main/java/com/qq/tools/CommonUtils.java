/*
 * Two small helpers, one for numbers and one for dates.
 */
package com.qq.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommonUtils {

    /**
     * Rounded half-up to 2 decimals, e.g. 12.345 gives 12.35.
     */
    public static double div(double value) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds to
        // 2.68, where new BigDecimal(2.675) would give 2.67.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The date's epoch millis in the device's time zone, 0 when it can't be parsed.
     */
    public static long stringToLong(String date, String pattern) {
        try {
            // Locale.ROOT keeps digit parsing independent of the device locale. A null date throws
            // inside parse and is caught as a RuntimeException, giving 0.
            return new SimpleDateFormat(pattern, Locale.ROOT).parse(date).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }
}
