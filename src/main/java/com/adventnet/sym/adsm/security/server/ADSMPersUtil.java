/*
 * Persistence helpers built on ADSSPPersUtil. Mail settings come from ServerUtil. A login's
 * service is found by a joined query from the login table through the account table to the service
 * table. URL rule attributes are rewritten in an XML file under server.home, with the whole file
 * parsed into a DOM and written back after all changes.
 */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Persisted settings of the older library; system parameters are those of the self-service
 * part's ADSSPPersUtil.
 */
public class ADSMPersUtil extends com.calvodex.adssp.server.util.ADSSPPersUtil {

    private static final Logger LOGGER = Logger.getLogger(ADSMPersUtil.class.getName());
    /** The request validation rules of the web application's URLs. */
    static final String SECURITY_FILE = "conf" + File.separator + "security-adssp.xml";

    public static Properties getMailServerSettings() {
        return ServerUtil.getMailServerSettings();
    }

    /** The service the product login's account belongs to. */
    public static String getServiceName(String loginName) throws Exception {
        // The join goes from AaaLogin to AaaAccount by LOGIN_ID, then to AaaService by SERVICE_ID,
        // and only AaaService columns are selected.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaService", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        // No match gives null. When the login has several accounts, only the first service row's
        // NAME is returned.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("AaaService", "NAME");
    }

    /**
     * Sets, for each URL path, the attribute (CHILD_NODE_PROP_NAME) of its child element
     * (CHILD_NODE_NAME whose name is CHILD_NODE_VALUE) in the URL rules of the web application.
     */
    public static void updateUrlDefinition(JSONObject urls) throws Exception {
        // The path is relative to the server.home system property, or to the working directory
        // when that is unset.
        File file = new File(System.getProperty("server.home", "."), SECURITY_FILE);
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "No URL rules file {0}", file);
            return;
        }
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList urlElements = d.getElementsByTagName("url");
        for (int i = 0; i < urlElements.getLength(); i++) {
            Element url = (Element) urlElements.item(i);
            // urls is keyed by each url element's path attribute, and elements without an entry
            // are skipped. For example, {"/x.do": {CHILD_NODE_NAME "param", CHILD_NODE_VALUE "id",
            // CHILD_NODE_PROP_NAME "regex", CHILD_NODE_PROP_VALUE "\d+"}} sets regex="\d+" on the
            // param named id under url path "/x.do".
            JSONObject props = urls.optJSONObject(url.getAttribute("path"));
            if (props == null) {
                continue;
            }
            // getString throws JSONException when CHILD_NODE_NAME or CHILD_NODE_VALUE is missing.
            // getElementsByTagName also finds deeper descendants, not only direct children.
            NodeList children = url.getElementsByTagName(props.getString("CHILD_NODE_NAME"));
            for (int j = 0; j < children.getLength(); j++) {
                Element child = (Element) children.item(j);
                if (props.getString("CHILD_NODE_VALUE").equals(child.getAttribute("name"))) {
                    // A missing CHILD_NODE_PROP_VALUE writes an empty attribute value rather than
                    // removing the attribute.
                    child.setAttribute(props.getString("CHILD_NODE_PROP_NAME"), props.optString("CHILD_NODE_PROP_VALUE"));
                }
            }
        }
        // The file is written only after every change is made, so an exception earlier leaves it
        // untouched.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(file));
    }
}
