/*
 * Checks that XmlNewsParser, given an element name, reads only the matching elements of a mixed
 * news document into DetailRow items with id, title and date. It also checks that each row gets
 * the provider name belonging to that element, and that stockName, sectorCode and status are
 * copied only for MasaNews. item() builds an element named after its key, with id N, title "TN"
 * and a date ending in N.
 */
package app.xmlparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.DetailRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlNewsParserTest {

    static XmlNewsParser parse(String key, String xml) {
        XmlNewsParser parser = new XmlNewsParser(xml, key, RuntimeEnvironment.getApplication());
        parser.parse();
        return parser;
    }

    static String item(String key, String id, String extra) {
        return "<" + key + "><id>" + id + "</id><title>T" + id + "</title><date>2024010" + id + "</date>" + extra + "</" + key + ">";
    }

    @Test
    public void eachProviderGetsItsNameAndOnlyBursaNewsItsStockFields() {
        String masa = "<stockName>MAYBANK</stockName><sectorCode>5819</sectorCode><status>Announced</status>";
        String xml = "<News>" + item("Researches", "1", "") + item("DJNews", "2", masa) + item("MasaNews", "3", masa)
                + item("Researches", "4", "") + "</News>";

        XmlNewsParser research = parse("Researches", xml);
        // Only the two Researches elements are read, in document order: ids 1 and 4.
        assertEquals(2, research.items.size());
        DetailRow first = research.items.get(0);
        assertEquals("1", first.get("id"));
        assertEquals("T1", first.get("title"));
        assertEquals("20240101", first.get("date"));
        assertEquals("Research", first.get("provider"));
        assertEquals("4", research.items.get(1).get("id"));

        DetailRow dj = parse("DJNews", xml).items.get(0);
        assertEquals("Dow Jones", dj.get("provider"));
        // The DJNews element carries the same stock fields, yet its row gets none of them.
        assertNull(dj.get("stockName"));

        XmlNewsParser bursa = parse("MasaNews", xml);
        // Of the four elements, only the one named MasaNews becomes a row.
        assertEquals(1, bursa.items.size());
        DetailRow row = bursa.items.get(0);
        assertEquals("Bursa Malaysia", row.get("provider"));
        assertEquals("MAYBANK", row.get("stockName"));
        assertEquals("5819", row.get("sectorCode"));
        assertEquals("Announced", row.get("status"));
        assertEquals("T3", row.get("title"));

        // A document cut off after an opening tag yields an empty list rather than an error.
        assertEquals(0, parse("DJNews", "<News><DJNews>").items.size());
    }
}
