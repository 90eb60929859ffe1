package app.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Parses an XML string into a DOM; getDocument() is null when the text is not XML. */
public class XmlDocumentReader {
    public final Document document;

    public XmlDocumentReader(String xml) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            doc = null;
        }
        document = doc;
    }

    public Document getDocument() {
        return document;
    }

    /** Text of the first child element named tag, "" when there is none. */
    public String getElementText(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }
}
