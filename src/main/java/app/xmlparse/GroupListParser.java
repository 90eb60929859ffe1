/*
 * Parses an XML group list into two structures on the shared instance: groups, a list of maps
 * holding each group's ID, Name and raw Stocks text, and stocksByGroup, which maps a group ID to
 * its stock codes. Each parse replaces both, so readers see only the latest content.
 */
package app.xmlparse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.xml.XmlDocumentReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GroupListParser {
    public Map<String, List<String>> stocksByGroup;
    public List<Map<String, String>> groups;
    public static GroupListParser instance;
    public void parseGroups(String content) {
        XmlDocumentReader xmlDocReader = new XmlDocumentReader(content);
        Document doc = xmlDocReader.getDocument();
        // Empties the old list before replacing it, so a caller still holding that list sees it
        // emptied as well.
        if (groups != null && groups.size() > 0) {
            groups.clear();
        }
        groups = new ArrayList<>();
        // rebuilt below, so removed or emptied groups keep no stocks of the previous list
        stocksByGroup = null;
        // When no document is produced, groups stays empty and stocksByGroup stays null.
        if (doc != null) {
            NodeList groupList = doc.getElementsByTagName("Group");
            if (groupList != null) {
                for (int i = 0; i < groupList.getLength(); i++) {
                    Map<String, String> group = new HashMap<>();
                    Element e = (Element) groupList.item(i);
                    String gId = xmlDocReader.getElementText(e, "ID");
                    String gName = xmlDocReader.getElementText(e, "Name");
                    String groupStocks = xmlDocReader.getElementText(e, "Stocks");

                    // The map is created on the first group found, so a document with no Group
                    // elements leaves it null.
                    if (stocksByGroup == null) {
                        stocksByGroup = new HashMap<>();
                    }
                    // A group with empty Stocks text gets no map entry but still appears in
                    // groups.
                    if (groupStocks.length() > 0) {
                        List<String> stocks = new ArrayList<>();
                        // e.g. "A,B" gives [A, B] and a single "A" gives [A]; split drops trailing
                        // empty strings, so "A,B," also gives [A, B].
                        if (groupStocks.contains(",")) {
                            String[] allStocks = groupStocks.split(",");
                            for (int j = 0; j < allStocks.length; j++) {
                                stocks.add(allStocks[j]);
                            }
                        } else {
                            stocks.add(groupStocks);
                        }
                        // A repeated ID overwrites the stock list stored for the earlier group.
                        stocksByGroup.put(gId, stocks);
                    }
                    group.put("ID", gId);
                    group.put("Name", gName);
                    group.put("Stocks", groupStocks);
                    groups.add(group);
                }
            }
        }
    }

    public static synchronized GroupListParser getInstance() {
        if (instance == null) {
            instance = new GroupListParser();
        }
        return instance;
    }
}
