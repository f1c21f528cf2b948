/*
 * Feeds the builder from XMLDocumentBuilderWrapper.getSecuredDocumentBuilder two byte streams. The
 * first is a plain XML document that must parse into a DOM. The second has an inline DOCTYPE
 * declaring a SYSTEM entity, and for it parse must throw SAXException instead of returning a
 * document. Each test calls getSecuredDocumentBuilder itself.
 */
package com.calvodex.ela.server.security.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Responses of outside services are parsed without following a DOCTYPE or external entities.
 */
public class XMLDocumentBuilderWrapperTest {

    @Test
    public void plainResponseIsParsed() throws Exception {
        String xml = "<Response><Login><Status code=\"200\"/></Login></Response>";
        Document document = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, document.getElementsByTagName("Login").getLength());
    }

    @Test
    public void externalEntityIsRefused() throws Exception {
        // The body references the entity &x;, whose SYSTEM identifier names a local file, so
        // resolving it would read that file into the document.
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><Response>&x;</Response>";
        try {
            XMLDocumentBuilderWrapper.getSecuredDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // Reached only if parse returns, so a builder that parses the document while ignoring
            // the entity still fails the test.
            fail("DOCTYPE accepted");
        } catch (SAXException expected) {
            // refused
        }
    }
}
