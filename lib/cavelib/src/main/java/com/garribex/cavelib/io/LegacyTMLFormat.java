package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The project files of the versions before TML v3, read leniently: only the header and the shots
 * are kept. A v2 file is XML where each shot is an element whose attributes or child elements are
 * named as the SurveyData properties (ID, FromID, Length...). The older "live" files are a crude
 * dump of the same values as text: name=value or name:value pairs (a value runs to the next pair,
 * a comma, semicolon or the end of the line, or is quoted), or &lt;name&gt;value&lt;/name&gt; elements,
 * each shot starting at its ID.
 */
public final class LegacyTMLFormat {

    /**
     * Groups 1 and 2 hold an element's name and text; group 3 is a pair's name, group 5 its quoted
     * value, group 4 its value otherwise. An unquoted value stops before whitespace followed by
     * the next name and = or :, before a comma or semicolon, or at the line end (MULTILINE). "ID=3
     * FromID=2, Length: 4.5" gives (ID, 3), (FromID, 2), (Length, 4.5).
     */
    private static final Pattern PAIR = Pattern.compile(
            "<(\\w+)>([^<]*)</\\1>|(\\w+)\\s*[=:]\\s*(\"([^\"]*)\"|[^\\r\\n,;<>\"]+?(?=\\s+\\w+\\s*[=:]|\\s*[,;]|\\s*$))",
            Pattern.MULTILINE);

    private LegacyTMLFormat() {
    }

    /**
     * Reads a v2 project into the cave file, replacing its survey.
     *
     * @throws IOException when the stream is no XML or holds no shot
     */
    public static void readV2(CaveFile caveFile, InputStream stream) throws IOException {
        org.w3c.dom.Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With this feature, a document carrying a DOCTYPE declaration fails to parse and is
            // reported as no v2 file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(stream);
        } catch (Exception e) {
            throw new IOException("Not a TML v2 file", e);
        }
        List<SurveyData> shots = new ArrayList<>();
        visit(caveFile, doc.getDocumentElement(), shots);
        if (shots.isEmpty()) {
            throw new IOException("No shot in the TML v2 file");
        }
        Surveys.replace(caveFile, shots);
    }

    /**
     * An element whose attributes or leaf children give both id and fromid is one shot and is not
     * searched further. Otherwise its attributes, and its text when it is a leaf below the root,
     * are tried as header values. Its children are then visited in document order, so shots keep
     * the file's order.
     */
    private static void visit(CaveFile caveFile, Element element, List<SurveyData> shots) {
        Map<String, String> values = new HashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            values.put(a.getName().toLowerCase(Locale.ROOT), a.getValue());
        }
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element child) {
                children.add(child);
                if (!hasElementChild(child)) {
                    // An attribute wins over a child element of the same name, with names
                    // lowercased. Children that hold elements are containers and are visited
                    // later.
                    values.putIfAbsent(child.getTagName().toLowerCase(Locale.ROOT), child.getTextContent());
                }
            }
        }
        if (values.containsKey("id") && values.containsKey("fromid")) {
            SurveyData shot = new SurveyData();
            values.forEach((k, v) -> setQuietly(shot, k, v));
            shots.add(shot);
            return;
        }
        if (children.isEmpty() && element.getParentNode() instanceof Element) {
            setHeaderQuietly(caveFile, element.getTagName(), element.getTextContent());
        }
        attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            setHeaderQuietly(caveFile, ((Attr) attributes.item(i)).getName(), attributes.item(i).getNodeValue());
        }
        children.forEach(c -> visit(caveFile, c, shots));
    }

    private static boolean hasElementChild(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a "live" dump into the cave file, replacing its survey.
     *
     * @throws IOException when no shot is found
     */
    public static void readLive(CaveFile caveFile, InputStream stream) throws IOException {
        String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        List<SurveyData> shots = new ArrayList<>();
        SurveyData current = null;
        boolean hasID = false;
        Matcher m = PAIR.matcher(text);
        while (m.find()) {
            String key = m.group(1) != null ? m.group(1) : m.group(3);
            String value = m.group(1) != null ? m.group(2) : m.group(5) != null ? m.group(5) : m.group(4);
            // Each ID opens a new shot. Pairs before the first ID, and pairs naming no shot
            // property, are header values.
            if (key.equalsIgnoreCase("id")) {
                current = new SurveyData();
                shots.add(current);
                hasID = true;
            }
            if (current == null || !setQuietly(current, key, value)) {
                setHeaderQuietly(caveFile, key, value);
            }
        }
        if (!hasID) {
            throw new IOException("No shot in the file");
        }
        Surveys.replace(caveFile, shots);
    }

    /**
     * Also true when the property exists but its value does not parse. Such a value is dropped and
     * never tried as a header value.
     */
    private static boolean setQuietly(SurveyData shot, String key, String value) {
        try {
            return Surveys.set(shot, key, value);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    private static void setHeaderQuietly(CaveFile caveFile, String key, String value) {
        try {
            Surveys.setHeader(caveFile, key, value);
        } catch (IllegalArgumentException e) {
            // a header value of another kind: left as it is
        }
    }
}
