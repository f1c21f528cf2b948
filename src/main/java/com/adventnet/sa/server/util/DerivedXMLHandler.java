/*
 * Loads an XML file into the DOM fields inherited from XMLHandler and lets callers edit it and
 * write it back. Parsing first runs without an entity resolver and, if that fails, runs again with
 * an XmlFileresolver built from an optional template under ../conf. updateSessionSettings edits
 * the session-timeout text and then always calls the overridden writeToFile, which serializes
 * rootElement with indentation. writeDocTofile instead calls the parent's writer under a lock
 * shared by all instances.
 */
package com.adventnet.sa.server.util;

import com.enterprisedt.util.debug.Logger;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;

public class DerivedXMLHandler extends XMLHandler {

    private static Logger logger = Logger.getLogger(DerivedXMLHandler.class.getName());

    protected String templatePath = null;
    /**
     * Static lock object, so writeDocTofile calls are serialized across every instance, not just
     * one.
     */
    private static Object writeBlock=new Object();
    /**
     * super(fileName) must run before parseXmlfile, which reads this.fileName.
     */
    public DerivedXMLHandler(String fileName) throws Exception {
        super(fileName);
        parseXmlfile();
    }

    public DerivedXMLHandler(String fileName, String template) throws Exception {
        super(fileName);
        // The template is resolved relative to the working directory, so "web.xml" becomes
        // ../conf/web.xml when the separator is "/".
        this.templatePath = ".." + File.separator+"conf" + File.separator +template;

        parseXmlfile();
    }

    public void parseXml() {

    }

    /* Parsing into the corresponding document and rootElement */
    public void parseXmlfile() throws Exception {

        try {
            // A failure here is printed and followed by a second parse with the template resolver;
            // if that also fails, its exception propagates and rootElement is not set.
            this.document= getDocumentBuilder(false).parse(new File(this.fileName));
        }
        catch (Exception exp) {
            exp.printStackTrace();
            this.document= getDocumentBuilder(true).parse(new File(this.fileName));
        }

        this.rootElement = document.getDocumentElement();
    }


    private DocumentBuilder getDocumentBuilder(boolean tryWithTemplate) throws Exception {


        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        final DocumentBuilder builder = factory.newDocumentBuilder();

        // The resolver is set only on the retry, and only when a template was given, so the
        // one-argument constructor's retry parses the same way as the first attempt.
        if (tryWithTemplate && this.templatePath !=null) {
            builder.setEntityResolver(new XmlFileresolver(this.templatePath));

        }

        return builder;

    }

    public boolean updateSessionSettings(JSONObject request){
        boolean check = false;
        try {
            // Compares the text of the first session-timeout element with SESSION_EXPIRY_TIME.
            // getString throws when the key is missing, so check stays false, but the file is
            // still written.
            if(!rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue().equals(request.getString("SESSION_EXPIRY_TIME"))) {
                rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(request.optString("SESSION_EXPIRY_TIME",null));
            }
            check =true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.writeToFile();
        return check;
    }

    @Override
    public void writeToFile() {

        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            // Only rootElement is serialized, and the file is overwritten in full.
            DOMSource domSource = new DOMSource(rootElement);
            FileWriter writer = null;
            writer = new FileWriter(new File(this.fileName));
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);

            if (writer != null) {
                writer.flush();
                writer.close();
            }

        } catch (Exception ex) {
            logger.info("Exception while writing file ");
            ex.printStackTrace();
        }
    }
    
    public void writeDocTofile(){
        synchronized(writeBlock){
            super.writeToFile();
        }
        
    }

}
