package app.socket.data;

import common.support.util.text.format.DateFormatter;

public class DeltaFormatter {
    /**
     * Only positive differences get an explicit "+". Zero and negatives are formatted unchanged.
     */
    public static String formatDelta(int new_value, int previous_value) {
        int diff = new_value - previous_value;
        if(diff > 0) {
            return "+"+DateFormatter.format(diff);
        } else {
            return DateFormatter.format(diff);
        }
    }
}
