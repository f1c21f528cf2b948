package com.calvodex.ads.fw.common.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves the page a servlet forwards to from its action path and a forward name, in the manner of
 * a Struts action mapping. Mappings are properties "&lt;urlPath&gt;.&lt;forwardName&gt;=&lt;page&gt;",
 * for example {@code /sys_report.report=/jsp/reports/sys_report.jsp}, read from the classpath
 * resource {@value #RESOURCE} and then from {@code ${server.home}/conf/forwards.properties}
 * (later entries win). Only mapped pages are returned, so a forward name taken from a request
 * can never point at an arbitrary resource.
 */
public class ServletForwardHandler {

    private static final Logger LOGGER = Logger.getLogger(ServletForwardHandler.class.getName());

    static final String RESOURCE = "com/calvodex/ads/fw/common/servlet/forwards.properties"; //No I18N

    private final Properties mappings = new Properties();

    public ServletForwardHandler() {
        load();
    }

    private void load() {
        try (InputStream in = ServletForwardHandler.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                mappings.load(in);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + RESOURCE, e); //No I18N
        }
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "forwards.properties"); //No I18N
        if (conf.isFile()) {
            try (InputStream in = new FileInputStream(conf)) {
                mappings.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read " + conf, e); //No I18N
            }
        }
    }

    /**
     * @param urlPath     the action path of the servlet, e.g. "/sys_report"
     * @param forwardName the forward name the servlet chose, e.g. "report"
     * @return the mapped page, or null when the forward is not mapped (the caller then does not
     *         forward)
     */
    public String getforwardURL(String urlPath, String forwardName) {
        if (forwardName == null) {
            return null;
        }
        String url = mappings.getProperty(urlPath + "." + forwardName);
        if (url == null) {
            LOGGER.log(Level.FINE, "No forward mapped for {0} -> {1}", new Object[] { urlPath, forwardName }); //No I18N
        }
        return url;
    }
}
