package com.calvodex.fap.common.server.datasearch.tika;

import com.calvodex.fap.common.server.dlp.PolicyBroker;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * As {@link FapTikaContentHandler}, and the targets of the file's links (href) are checked as
 * text too.
 */
public class DspTikaLinkContentHandler extends FapTikaContentHandler {

    public DspTikaLinkContentHandler(String filename, PolicyBroker policyBroker) {
        super(filename, policyBroker);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String href = attributes.getValue("href");
        if (href != null && !href.isEmpty()) {
            char[] text = (" " + href + " ").toCharArray();
            update(text, 0, text.length);
        }
    }
}
