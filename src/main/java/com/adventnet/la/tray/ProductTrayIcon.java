package com.adventnet.la.tray;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The icon of the product in the desktop's system tray, as the tray configuration file's root
 * element describes it (icon: the image file, tooltip). Nothing is shown on a machine without a
 * desktop.
 */
public class ProductTrayIcon {

    private static final Logger LOGGER = Logger.getLogger(ProductTrayIcon.class.getName());

    private final String confFile;

    public ProductTrayIcon(String confFile) {
        this.confFile = confFile;
    }

    public void startAndRun() throws Exception {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            LOGGER.log(Level.INFO, "No system tray on this machine, the tray icon is not shown");
            return;
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(confFile)).getDocumentElement();
        TrayIcon icon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(root.getAttribute("icon")), root.getAttribute("tooltip"));
        icon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(icon);
    }
}
