/*
 * Formats new_value minus previous_value with FormatUtils.formatNumber and prefixes "+" only when
 * the difference is positive; zero and negative differences get no prefix.
 */
package app.socket.data;

import app.utils.FormatUtils;

public class DeltaFormatter {
    public static String formatDelta(int new_value, int previous_value) {
        int diff = new_value - previous_value;
        if(diff > 0) {
            return "+"+FormatUtils.formatNumber(diff);
        } else {
            return FormatUtils.formatNumber(diff);
        }
    }
}
