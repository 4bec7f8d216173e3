package com.pelnerio.norlevan.im;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses a stanza's XML text into a DOM document, so its custom elements (file, live, sfcontrol,
 * timestamp, extension) can be read by tag name. Text that doesn't parse gives an empty document.
 */
public class XmlParser {

    public Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Android's own parser knows no such feature, and it reads no external entity
            }
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            IMService.logIm("XmlParser: " + e);
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
