package com.calvodex.fap.common.server.datasearch.tika;

import com.calvodex.fap.common.server.dlp.ExclusionSatisfiedException;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands the text Tika extracts from a file to the policy broker, which matches it against the
 * policies as it arrives. Once an exclusion rule matches, parsing stops (with a SAXException)
 * and the file's remaining text is not checked.
 */
public class FapTikaContentHandler extends DefaultHandler {

    protected final String filename;
    protected final PolicyBroker policyBroker;
    private boolean excluded;
    private boolean ended;

    public FapTikaContentHandler(String filename, PolicyBroker policyBroker) {
        this.filename = filename;
        this.policyBroker = policyBroker;
    }

    /** Passes text to the broker; a matched exclusion ends the parse. */
    protected void update(char[] ch, int start, int length) throws SAXException {
        if (excluded) {
            return;
        }
        try {
            policyBroker.updateContents(ch, start, length);
        } catch (ExclusionSatisfiedException e) {
            excluded = true;
            throw new SAXException("Exclusion satisfied for " + filename, e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        update(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        update(ch, start, length);
    }

    /** Checks the text still held by the broker, once, unless an exclusion matched. */
    @Override
    public void endDocument() throws SAXException {
        if (excluded || ended) {
            return;
        }
        ended = true;
        try {
            policyBroker.processLastSet();
        } catch (ExclusionSatisfiedException e) {
            excluded = true;
        }
    }
}
