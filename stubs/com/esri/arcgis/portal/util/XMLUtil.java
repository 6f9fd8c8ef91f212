// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XMLUtil {
    // null when the file is missing or not XML
    public static Document openXMLDocument(String path) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            return null;
        }
    }

    public static Object runXPathQuery(String expression, Object item, QName returnType)
            throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(expression, item, returnType);
    }

    public static void writeXMLDocument(Document document, String path) throws TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                new StreamResult(new File(path)));
    }
}
