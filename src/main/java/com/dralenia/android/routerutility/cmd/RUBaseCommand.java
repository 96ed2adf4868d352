/*
 * Fetched router replies are turned into typed values by these shared static helpers. getDocument
 * parses an XML string. getRootNode(String, String) checks the parsed root and sorts failures into
 * a ResponseCode, carried by RUXMLParserException. The child and attribute getters then read
 * values from the accepted node. Every node getter takes a null node and returns null or the given
 * default, so callers can chain lookups through optional elements without null checks. The JSON
 * getters work the same way: they catch JSONException and fall back to the supplied default.
 */
package com.dralenia.android.routerutility.cmd;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class RUBaseCommand {
    /**
     * Path suffixes appended to the router base URL; the modem-details command uses urlDataSuffix,
     * while the WAN status and capability commands build their paths inline.
     */
    static final String urlDataSuffix = "/cgi-bin/MANGA/data.cgi";
    static final String urlApiSuffix = "/cgi-bin/MANGA/api.cgi";
    static final String urlAdminSuffix = "/cgi-bin/MANGA/admin.cgi";
    static final String urlLinkUsageSuffix = "/cgi-bin/MANGA/linkusage.cgi";

    /**
     * In the shown code, getRootNode produces PARSER_ERROR, INVALID_RESPONSE, REQUIRE_LOGIN and
     * REQUIRE_STARTER, the command parsers add INVALID_RESPONSE for missing content, and every
     * error listener reports NETWORK_ERROR.
     */
    public enum ResponseCode {
        OK,
        NO_RESPONSE,
        NETWORK_ERROR,
        REQUIRE_STARTER,
        REQUIRE_LOGIN,
        PARSER_ERROR,
        INVALID_RESPONSE,
        REQUEST_FAILED,
        UNKNOWN_ERROR
    }

    /**
     * Result-less callback; the commands in this package declare their own listener interfaces
     * that carry parsed data.
     */
    public interface OnRequestListener {
        void onSuccess();
        void onFailed(ResponseCode code);
    }

    /**
     * Rejects a null string up front instead of handing it to the parser; the three checked
     * exceptions cover parser setup, reading and malformed XML.
     */
    static Document getDocument(String xmlString) throws ParserConfigurationException, IOException, SAXException {
        if (xmlString == null) {
            throw new IllegalArgumentException();
        }
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // never resolve external entities
        documentBuilder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(xmlString));
        Document document = documentBuilder.parse(inputSource);
        // normalize merges adjacent text nodes and drops empty ones, so each child element's text
        // is read as one run.
        document.getDocumentElement().normalize();
        return document;
    }

    /**
     * The checks run in a fixed order, and the first failure wins. Unparseable text gives
     * PARSER_ERROR. No root element gives INVALID_RESPONSE. A response root with an errorMessage
     * child gives REQUIRE_LOGIN. A data root with an empty child gives REQUIRE_STARTER. Only then
     * is the name compared. So a login-error reply to a request expecting data reports
     * REQUIRE_LOGIN, not INVALID_RESPONSE.
     */
    static Node getRootNode(String xmlString, String rootNodeName) throws RUXMLParserException {
        Document document;
        try {
            document = getDocument(xmlString);
        } catch (ParserConfigurationException|IOException|SAXException e) {
            throw new RUXMLParserException(ResponseCode.PARSER_ERROR);
        }

        Node node = getRootNode(document);
        if (node == null) {
            throw new RUXMLParserException(ResponseCode.INVALID_RESPONSE);
        }
        if (getResponseErrorMessage(node) != null) {
            throw new RUXMLParserException(ResponseCode.REQUIRE_LOGIN);
        }
        if (hasEmptyData(node)) {
            throw new RUXMLParserException(ResponseCode.REQUIRE_STARTER);
        }
        // A null rootNodeName skips the name check and accepts any root that passed the earlier
        // tests.
        if (rootNodeName != null && !(rootNodeName.equals(node.getNodeName()))) {
            throw new RUXMLParserException(ResponseCode.INVALID_RESPONSE);
        }
        return node;
    }

    static Node getRootNode(Document document) {
        if (document != null) {
            Element root = document.getDocumentElement();
            if (root != null && root.getNodeType() == Node.ELEMENT_NODE) {
                return root;
            }
        }
        return null;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so missing and empty both
     * come back as null here. The cast assumes the node is an Element.
     */
    static String getNodeAttribute(Node node, String attrName) {
        if (node != null) {
            String value = ((Element) node).getAttribute(attrName);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * For example, id="12" yields 12, while id="abc" or no id attribute yields defaultValue.
     */
    static int getNodeAttributeInteger(Node node, String attrName, int defaultValue) {
        String value = getNodeAttribute(node, attrName);
        if (value != null) {
            try {
                return Integer.parseInt(value, 10);
            } catch (NumberFormatException e) {}
        }
        return defaultValue;
    }

    /**
     * Looks only at direct children and returns the first whose name matches. A null or
     * non-element node returns null, so a lookup under a missing parent also yields null.
     */
    static Node getImmediateChildNode(Node node, String childNodeName) {
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList childNodeList = node.getChildNodes();
            for (int i = 0; i < childNodeList.getLength(); ++i) {
                Node child = childNodeList.item(i);
                if (child.getNodeName().equals(childNodeName)) {
                    return child;
                }
            }
        }
        return null;
    }

    static ArrayList<Node> getAllImmediateChildNodes(Node node, String childNodeName) {
        ArrayList<Node> nodeList = new ArrayList<>();
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList childNodeList = node.getChildNodes();
            for (int i = 0; i < childNodeList.getLength(); ++i) {
                Node child = childNodeList.item(i);
                if (child.getNodeName().equals(childNodeName)) {
                    nodeList.add(child);
                }
            }
        }
        // Returns null rather than an empty list, so callers test for null to detect "no matches".
        return nodeList.size() <= 0 ? null : nodeList;
    }

    /**
     * Text is collected in document order, skipping children whose text cannot be read. As with
     * the node list, no entries gives null.
     */
    static ArrayList<String> getAllImmediateChildNodesString(Node node, String childNodeName) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<Node> nodeList = getAllImmediateChildNodes(node, childNodeName);
        if (nodeList != null) {
            for (Node n : nodeList) {
                try {
                    String val = n.getTextContent();
                    if (val != null) {
                        list.add(val);
                    }
                } catch (DOMException e) {}
            }
        }
        return list.size() <= 0 ? null : list;
    }

    static String getImmediateChildNodeString(Node node, String childNodeName) {
        Node child = getImmediateChildNode(node, childNodeName);
        if (child != null) {
            // getTextContent concatenates the text of all descendants, so a child with nested
            // elements returns their combined text.
            return child.getTextContent();
        }
        return null;
    }

    static String getImmediateChildNodeString(Node node, String childNodeName, String defaultValue) {
        String str = getImmediateChildNodeString(node, childNodeName);
        if (str != null) {
            return str;
        }
        return defaultValue;
    }

    /**
     * Integer.parseInt does not trim whitespace, so text " 5" falls back to defaultValue while "5"
     * gives 5.
     */
    static int getImmediateChildNodeInteger(Node node, String childNodeName, int defaultValue) {
        Node child = getImmediateChildNode(node, childNodeName);
        if (child != null) {
            String val = child.getTextContent();
            if (val != null) {
                try {
                    return Integer.parseInt(val, 10);
                } catch (NumberFormatException e) {}
            }
        }
        return defaultValue;
    }

    static long getImmediateChildNodeLong(Node node, String childNodeName, long defaultValue) {
        Node child = getImmediateChildNode(node, childNodeName);
        if (child != null) {
            String val = child.getTextContent();
            if (val != null) {
                try {
                    return Long.parseLong(val, 10);
                } catch (NumberFormatException e) {}
            }
        }
        return defaultValue;
    }

    static double getImmediateChildNodeDouble(Node node, String childNodeName, double defaultValue) {
        Node child = getImmediateChildNode(node, childNodeName);
        if (child != null) {
            String val = child.getTextContent();
            try {
                // A null text value reaches parseDouble and the resulting NullPointerException is
                // caught, giving the default.
                return Double.parseDouble(val);
            } catch (NullPointerException|NumberFormatException e) {}
        }
        return defaultValue;
    }

    static String getResponseErrorMessage(Document document) {
        return getResponseErrorMessage(getRootNode(document));
    }

    /**
     * Only a root named response is treated as an error reply; any other root returns null even if
     * it has an errorMessage child.
     */
    static String getResponseErrorMessage(Node node) {
        if (node != null && node.getNodeName().equals("response")) {
            return getImmediateChildNodeString(node, "errorMessage");

        }
        return null;
    }

    /**
     * True only for a data root that has an empty child; its content is not read.
     */
    static boolean hasEmptyData(Node node) {
        return node != null
                && node.getNodeName().equals("data")
                && getImmediateChildNode(node, "empty") != null;
    }

    /**
     * Only genuine string values are returned. For example, "name": 5 or a JSON null returns
     * defaultValue, as does a missing key, which makes get throw.
     */
    static String getStringFromJSON(JSONObject object, String name, String defaultValue) {
        try {
            Object value = object.get(name);
            if (value instanceof String) {
                return object.getString(name);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    static String getStringFromJSON(JSONObject object, String name) {
        return getStringFromJSON(object, name, null);
    }

    /**
     * A missing key or a value that getInt cannot convert to an int gives defaultValue.
     */
    static int getIntFromJSON(JSONObject object, String name, int defaultValue) {
        try {
            return object.getInt(name);
        } catch (JSONException e) {}
        return defaultValue;
    }

    /**
     * A missing key or a value that getBoolean cannot read as a boolean gives defaultValue.
     */
    static boolean getBooleanFromJSON(JSONObject object, String name, boolean defaultValue) {
        try {
            return object.getBoolean(name);
        } catch (JSONException e) {}
        return defaultValue;
    }

    /**
     * Carries the ResponseCode chosen by getRootNode, so callers can pass it straight to their
     * listener's onFailed.
     */
    static class RUXMLParserException extends Exception {
        private ResponseCode code;
        RUXMLParserException(ResponseCode responseCode) {
            code = responseCode;
        }

        public ResponseCode getResponseCode() {
            return code;
        }
    }

    static class RUJSONParserException extends Exception {
        private ResponseCode code;
        RUJSONParserException(ResponseCode responseCode) {
            code = responseCode;
        }

        public ResponseCode getResponseCode() {
            return code;
        }
    }
}
