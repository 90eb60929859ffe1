/*
 * Checks ContractNoteAdapter rows built from "date,title" strings. The first note's title must
 * appear. One row view is then passed back as the convert view for notes without a title (nothing
 * after the comma, or no comma at all), and it must end up showing the last note's month and day.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractNoteAdapterTest {

    @Test
    public void notesShowTheirDateAndTitleAndMayLackATitle() {
        ContractNoteAdapter adapter = new ContractNoteAdapter(RuntimeEnvironment.getApplication());
        adapter.notes = new ArrayList<>(Arrays.asList("January 05,Contract note 1", "February 06", "March 07,"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        assertEquals("Contract note 1", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Reusing the same row makes positions 1 and 2 rebind it, so a missing title must not stop
        // the date fields from updating.
        for (int i = 1; i < 3; i++) {
            adapter.getView(i, row, parent);
        }
        // The day is shown without its leading zero, so "March 07" reads "Mar" and "7".
        assertEquals("Mar 7", ((TextView) row.findViewById(R.id.month)).getText() + " "
                + ((TextView) row.findViewById(R.id.day)).getText());
    }
}
