/*
 * Turns a news XML feed into DetailRow items for one feed kind, chosen by the tag name given at
 * construction. The constructor maps known tag names to a provider label from string resources.
 * parse then reads every element with that tag and, for each id found under it, builds a row of
 * id, title, date and provider, adding stock name, sector code and status when the provider is the
 * bursa_my label. Callers construct, call parse, then read items.
 */
package app.xmlparse;

import android.content.Context;

import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlNewsParser {
    public Context context;
    public String xml;
    public String tagName = "";
    public String provider = "";

    public List<DetailRow> items;

    public XmlNewsParser(String xml, String tagName, Context context) {
        this.xml = xml;
        this.context = context;
        this.tagName = tagName;
        // Any other tag name leaves provider empty, so rows still parse but carry an empty
        // provider and none of the extra fields.
        switch (tagName) {
            case "Researches":
                provider = context.getString(R.string.news_research);
                break;
            case "DJNews":
                provider = context.getString(R.string.down_jones);
                break;
            case "MasaNews":
                provider = context.getString(R.string.bursa_my);
                break;
        }
    }

    public void parse() {
        try {
            String xmlStr = this.xml;
            Document doc;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed feed where the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xmlStr));
                doc = db.parse(is);
            } catch (ParserConfigurationException e) {
                 e.getMessage();
                 doc = null;
            } catch (SAXException e) {
                e.getMessage();
                doc = null;
            } catch (IOException e) {
                e.getMessage();
                doc = null;
            }
            // items is replaced on every call, so parsing again drops the earlier rows.
            items = new ArrayList<>();
            NodeList itemNodes = doc.getElementsByTagName(tagName);

            for(int i=0;i<itemNodes.getLength();i++){

                Element item = (Element) itemNodes.item(i);
                // Entries are paired by position, so the j-th id goes with the j-th title and
                // date; if an item lists fewer titles or dates than ids, getTextContent throws and
                // stops the parse, keeping the rows already added.
                NodeList idList = item.getElementsByTagName(context.getString(R.string.key_id));
                NodeList titleList = item.getElementsByTagName(context.getString(R.string.key_title));
                NodeList dateList = item.getElementsByTagName(context.getString(R.string.key_date));
                NodeList stockNameList = null;
                NodeList sectorCodeList = null;
                NodeList statusList = null;
                // The extra lists are fetched only for the bursa_my provider and are read below
                // only under the same condition.
                if(provider.equals(context.getString(R.string.bursa_my))){
                    stockNameList = item.getElementsByTagName(context.getString(R.string.key_stock_name));
                    sectorCodeList = item.getElementsByTagName(context.getString(R.string.key_sector_code));
                    statusList = item.getElementsByTagName(context.getString(R.string.key_status));
                }

                for(int j=0;j<idList.getLength();j++){
                    DetailRow row = new DetailRow();
                    String id = idList.item(j).getTextContent();
                    String title = titleList.item(j).getTextContent();
                    String date = dateList.item(j).getTextContent();
                    String sectorCode;
                    String stockName;
                    String status;
                    if(provider.equals(context.getString(R.string.bursa_my))) {
                        sectorCode = sectorCodeList.item(j).getTextContent();
                        stockName = stockNameList.item(j).getTextContent();
                        status = statusList.item(j).getTextContent();
                        // The same resource strings serve as XML tag names and as row keys, so
                        // each row's keys match the tags they came from.
                        row.values.put(context.getString(R.string.key_stock_name), stockName);
                        row.values.put(context.getString(R.string.key_sector_code), sectorCode);
                        row.values.put(context.getString(R.string.key_status), status);
                    }

                    row.values.put(context.getString(R.string.key_id), id);
                    row.values.put(context.getString(R.string.key_title), title);
                    row.values.put(context.getString(R.string.key_date), date);
                    // Every row gets the provider label, which is empty for tag names the
                    // constructor does not know.
                    row.values.put(context.getString(R.string.key_provider), provider);
                    this.items.add(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
