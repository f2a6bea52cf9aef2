/*
 * Parses an XML string into a DOM Document and reads element text from it. getValue finds the
 * first descendant element with a given tag and passes it to getElementValue, which returns the
 * value of that element's first text or CDATA child. A null input or a missing element comes back
 * as an empty string rather than null.
 */
package com.ZENDAVEL.common.Function;

import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentFunc {
	private static final boolean localLOGD = false;
	public static Document createFromXML(String content) {
		Class<?> cls = null;

		MyLog.d(localLOGD, cls, "createFromXML");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Coalescing joins CDATA sections into the text next to them. An element that mixes plain
        // text and CDATA therefore yields one text node that getElementValue returns whole.
        factory.setCoalescing(true);

		DocumentBuilder builder;
		Document doc = null;
		try {
			builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(content));
            doc = builder.parse(inputSource);
		} catch (ParserConfigurationException e) {
            MyLog.d(localLOGD, cls, "ParserConfigurationException");
			e.printStackTrace();
		} catch (SAXException e) {
            MyLog.d(localLOGD, cls, "SAXException");
			e.printStackTrace();
		} catch (IOException e) {
            MyLog.d(localLOGD, cls, "IOException");
			e.printStackTrace();
		}
		// A configuration, syntax or read failure leaves doc null, so callers must check the
		// result before using it.
		return doc;
	}

	public static String getElementValue(Node elem) {
        Class<?> cls = null;
        MyLog.d(localLOGD, cls, "getDomElement");

		if( elem == null )
			return "";

        if (elem.hasChildNodes()) {
            Node child = elem.getFirstChild();
            while (child != null) {
            	// Only the first text or CDATA child counts. For <a><b/>x</a> the element child is
            	// skipped and x is returned.
            	if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    return child.getNodeValue();
                }
                child = child.getNextSibling();
            }
        }

        return "";
	}
	public static String getValue(Element item, String str) {
        Class<?> cls = null;
        MyLog.d(localLOGD, cls, "getValue");

		if( item == null || str == null )
			return "";

		NodeList n = item.getElementsByTagName(str);
		// item(0) is null when no element matches, and getElementValue turns that into an empty
		// string.
		return getElementValue(n.item(0));
	}
}
