package com.adventnet.la.tray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the processes a tray configuration file describes: Process elements with a name, the
 * command (whitespace-separated) and optionally the working folder (dir).
 */
public class ProductStarter {

    private static final Logger LOGGER = Logger.getLogger(ProductStarter.class.getName());

    private final String confFile;

    public ProductStarter(String confFile) {
        this.confFile = confFile;
    }

    /**
     * Starts the named process and returns at once; a name the file lacks starts nothing.
     */
    public Process executeProcess(String processName) throws Exception {
        NodeList processes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(confFile))
                .getDocumentElement().getElementsByTagName("Process");
        for (int i = 0; i < processes.getLength(); i++) {
            Element process = (Element) processes.item(i);
            if (processName.equals(process.getAttribute("name"))) {
                List<String> command = new ArrayList<String>(Arrays.asList(process.getAttribute("command").trim().split("\\s+")));
                ProcessBuilder builder = new ProcessBuilder(command);
                if (!process.getAttribute("dir").isEmpty()) {
                    builder.directory(new File(process.getAttribute("dir")));
                }
                LOGGER.log(Level.INFO, "Starting {0}: {1}", new Object[]{processName, command});
                return builder.start();
            }
        }
        LOGGER.log(Level.WARNING, "No process {0} in {1}", new Object[]{processName, confFile});
        return null;
    }
}
