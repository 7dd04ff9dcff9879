// Helper of the stand-in MS file classes (small XML element tree over StAX); replaces no outside class. Written for this project.
package umich.ms.fileio.filetypes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One XML element with its attributes, child elements and text, read from a StAX stream. The
 * readers stream large files and take only small parts (one spectrum, one header entry) as nodes.
 */
public final class XmlNode {
    public final String name;
    private final Map<String, String> attrs = new HashMap<>();
    private final List<XmlNode> children = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    private XmlNode(String name) {
        this.name = name;
    }

    /** A StAX reader without DTD or external entity support. */
    public static XMLStreamReader reader(InputStream in) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(in);
    }

    /** Reads the element the reader is on (a START_ELEMENT) and leaves the reader on its END_ELEMENT. */
    public static XmlNode read(XMLStreamReader r) throws XMLStreamException {
        XmlNode node = new XmlNode(r.getLocalName());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            node.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
        }
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                node.children.add(read(r));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                node.text.append(r.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                return node;
            }
        }
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    /** The element's own text, trimmed. */
    public String text() {
        return text.toString().trim();
    }

    /** The first child element with this name, or null. */
    public XmlNode child(String childName) {
        for (XmlNode c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    public List<XmlNode> children(String childName) {
        List<XmlNode> out = new ArrayList<>();
        for (XmlNode c : children) {
            if (c.name.equals(childName)) {
                out.add(c);
            }
        }
        return out;
    }

    public List<XmlNode> children() {
        return children;
    }
}
