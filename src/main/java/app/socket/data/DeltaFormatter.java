package app.socket.data;

import a.b.h.d.e0.j;

public class DeltaFormatter {
    /**
     * Only positive differences get an explicit "+". Zero and negatives are formatted unchanged.
     */
    public static String formatDelta(int new_value, int previous_value) {
        int diff = new_value - previous_value;
        if(diff > 0) {
            return "+"+j.b(diff);
        } else {
            return j.b(diff);
        }
    }
}
