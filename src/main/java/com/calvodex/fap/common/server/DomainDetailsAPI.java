/*
 * Reads domain records from the DspDomainConfiguration table, plus credential, computer and
 * workgroup tables, and turns them into names, ids, naming contexts, DNS server lists and
 * descriptor maps for callers. Several lookups keep static Hashtable caches that are filled from a
 * full table read whenever a key is missing, and resetValues drops them. The id and name maps are
 * instead rebuilt by loadDomainIdMap when getDomainName(Object) or getDomainID misses. The
 * remaining methods query the persistence layer from CommonUtil on every call. Except
 * isDomainPrivileged and getDefaultDomainName, the methods print caught exceptions and return
 * null, an empty value or a partly filled result.
 */
package com.calvodex.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.StorageAnalyzer;
import com.calvodex.dsp.fileaudit.component.server.FileAuditServerManagerUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class DomainDetailsAPI {

   /**
    * Cache from SOURCE_ID to DOMAIN_DNS_NAME, filled by getDomainDNSName; like the next five
    * caches, it is null until first use and again after resetValues.
    */
   private static Hashtable domainNameVsDNSDomainName = null;
   /**
    * Cache from DOMAIN_ID to DOMAIN_FLAT_NAME, filled by getDomainFlatName.
    */
   private static Hashtable domainNameVsFlatDomainName = null;
   private static Hashtable defaultNamingContextVsFlatDomainName = null;
   private static Hashtable defaultNamingContextVsDomainName = null;
   /**
    * Keyed by DOMAIN_NAME, not by id, and holds DEFAULT_NAMING_CONTEXT values;
    * getRootDomainNamingContext and getForestDNSZone look their argument up against these names.
    */
   private static Hashtable domainNameVsRDNC = null;
   /**
    * Per-argument cache of domain controller name lists built by getDNSServers; unlike the other
    * caches, it is filled one key at a time.
    */
   private static Hashtable domainNameVsDNSServers = null;
   /**
    * DOMAIN_ID to DOMAIN_NAME, kept alongside domainMap; updateDomainIdMap changes only this one,
    * so the two can drift apart until the next loadDomainIdMap.
    */
   private static Hashtable<Long, String> domainNameIdMap;
   /**
    * Bidirectional DOMAIN_ID to DOMAIN_NAME map; its inverse view gives the id for a name, and
    * putting a name that is already present drops the older id mapped to it.
    */
   private static BidiMap domainMap;
   /**
    * Maps DOMAIN_FLAT_NAME to DOMAIN_ID, read by getDomainID when the given name is not a full
    * domain name.
    */
   private static BidiMap domainFlatNameMap;
   
	/**
	 * Discards the six lazily filled caches so that the next lookup re-reads the table; the three
	 * id maps are left as they are, since loadDomainIdMap replaces them itself.
	 */
	public static void resetValues()
	{
		domainNameVsDNSDomainName = null;
		domainNameVsFlatDomainName = null;
		defaultNamingContextVsFlatDomainName = null;
		defaultNamingContextVsDomainName = null;
		domainNameVsRDNC = null;
		domainNameVsDNSServers = null;
	}
   
   /**
    * Replaces all three id maps with fresh ones before querying, so the old contents are gone even
    * if the query then fails. A failure part-way, caught below, leaves only the rows read so far.
    */
   public static void loadDomainIdMap() {
        domainNameIdMap = new Hashtable<Long, String>();
        domainMap = new DualHashBidiMap();
        domainFlatNameMap = new DualHashBidiMap();
        Criteria crit;
        DataObject obj;
        Iterator it;
        Row r;

        try {
            // Only rows that match this DOMAIN_NAME condition against the empty string are loaded;
            // the same condition is reused by several lookups below.
            crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), "", 1);

            obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            it = obj.getRows("DspDomainConfiguration");
            while (it.hasNext()) {
                r = (Row) it.next();
                domainNameIdMap.put((Long) r.get("DOMAIN_ID"), (String) r.get("DOMAIN_NAME"));
                domainMap.put((Long) r.get("DOMAIN_ID"), (String) r.get("DOMAIN_NAME"));
                domainFlatNameMap.put((String) r.get("DOMAIN_FLAT_NAME"), (Long) r.get("DOMAIN_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
   
   /**
    * A null map or an id with no entry triggers a full reload, so an id that is not in the table
    * costs a database read on every call.
    */
   public static String getDomainName(Object domainId) {

        if (domainNameIdMap == null || domainNameIdMap.get(domainId) == null) {
            loadDomainIdMap();
        }
        // The argument is cast to Long, so callers must pass a Long id.
        return domainNameIdMap.get((Long) domainId);
    }
   
    /**
     * Resolves the full DOMAIN_NAME through the inverse view first. For example, with rows (5,
     * "abc.local", flat "ABC"), "abc.local" and "ABC" both give 5. A name that matches neither
     * triggers a reload on each call and yields null.
     */
    public static Long getDomainID(String domainName) {
        if (domainMap == null || domainMap.inverseBidiMap().get(domainName) == null) {
            loadDomainIdMap();
        }
        if ((Long) domainMap.inverseBidiMap().get(domainName) != null) {
            return (Long) domainMap.inverseBidiMap().get(domainName);
        }
        // Fall back to treating the given name as a flat (NetBIOS) domain name
        return (Long) domainFlatNameMap.get(domainName);
    }
    
    /**
     * Requires that loadDomainIdMap has already created domainNameIdMap; the put goes straight
     * into that map and does not touch domainMap or domainFlatNameMap.
     */
    public static void updateDomainIdMap(Long domainId, String domainName) {
        domainNameIdMap.put(domainId, domainName);
    }
    
   /**
    * On a cache miss, reads every matching row and stores all SOURCE_ID to DOMAIN_DNS_NAME pairs,
    * which serves later lookups for other sources without a query. Entries are overwritten, never
    * removed, until resetValues. A null column value makes Hashtable.put throw, and the catch
    * leaves the cache holding only the rows read before that row.
    */
   public static String getDomainDNSName(Object sourceID) {

	  String domainDNSName = null;
	  Criteria crit;
     DataObject obj;
     Iterator it;
     Row r;

	  try {

		  if (domainNameVsDNSDomainName == null) {
			  domainNameVsDNSDomainName = new Hashtable();
		  }

		  if (domainNameVsDNSDomainName.get(sourceID) == null) {
			  crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), "", 1);
			  obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
			  it = obj.getRows("DspDomainConfiguration");
			  while (it.hasNext()) {
				  r = (Row) it.next();
				  domainNameVsDNSDomainName.put(r.get("SOURCE_ID"), r.get("DOMAIN_DNS_NAME"));
			  }
		  }

		  // A source id that is still absent after the reload returns null, and each later call
		  // for it queries again.
		  domainDNSName = (String) domainNameVsDNSDomainName.get(sourceID);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return domainDNSName;
	  }
   
    /**
     * Uses the same miss-then-reload scheme as getDomainDNSName, keyed by DOMAIN_ID.
     */
    public static String getDomainFlatName(Object domainId) {
        String domainFlatName = null;
        Criteria crit;
        DataObject obj;
        Iterator it;
        Row r;

        try {

            if (domainNameVsFlatDomainName == null) {
                domainNameVsFlatDomainName = new Hashtable();
            }

            if (domainNameVsFlatDomainName.get(domainId) == null) {
                crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_FLAT_NAME"), null, 1);

                // Both conditions on DOMAIN_FLAT_NAME, one against null and one against the empty
                // string, must hold for a row to be loaded.
                crit = crit.and(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_FLAT_NAME"), "", 1));

                obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
                it = obj.getRows("DspDomainConfiguration");
                while (it.hasNext()) {
                    r = (Row) it.next();
                    domainNameVsFlatDomainName.put(r.get("DOMAIN_ID"), r.get("DOMAIN_FLAT_NAME"));
                }
            }

            domainFlatName = (String) domainNameVsFlatDomainName.get(domainId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainFlatName;

    }
    
	/**
	 * Builds one descriptor map for the UI. A real source id gives that domain's name, ids and
	 * default servers. A null or zero id gives the fixed workgroup servers entry. An id with no
	 * row yields an empty map.
	 */
	public static HashMap<String, Object> getDomainObject(Long sourceID) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<String, Object> domainData = new HashMap<String, Object>();

		try {
			if (sourceID != null && !(sourceID.equals(0L))) {
				Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "SOURCE_ID"), sourceID, 0);

				DataObject obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
				if(!obj.isEmpty()) {
					// getRow takes a single row; SOURCE_ID is expected to identify one domain.
					Row r = obj.getRow("DspDomainConfiguration");
					domainData.put("OBJECT_NAME", (String) r.get("DOMAIN_NAME"));
					domainData.put("OBJECT_ID", (Long) r.get("SOURCE_ID"));
					// IS_DEFAULT_DOMAIN is copied as the raw column value, while the workgroup
					// branch stores the Boolean false.
					domainData.put("IS_DEFAULT", r.get("IS_DEFAULT_DOMAIN"));
					domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
					domainData.put("defaultServer", FileAuditServerManagerUtil.getDefaultFileServer(r.get("SOURCE_ID")));
					domainData.put("defaultFileAnalysisServer", StorageAnalyzer.getDefaultFileServer(r.get("SOURCE_ID")));
					domainData.put("defaultRiskAnalysisServer", RAFileServerManager.getDefaultFileServer(r.get("SOURCE_ID")));
			   }
			} else {
				// No source id means the workgroup servers
				domainData.put("OBJECT_NAME", rb.getString("fap.common.workgroup_servers"));
				domainData.put("OBJECT_ID", 0L);
				domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
				domainData.put("IS_DEFAULT", false);
				// Source 0 is the id used for workgroup servers when looking up default servers,
				// which matches OBJECT_ID 0L above.
				domainData.put("defaultServer", FileAuditServerManagerUtil.getDefaultFileServer(0));
				domainData.put("defaultFileAnalysisServer", StorageAnalyzer.getDefaultFileServer(0));
				domainData.put("defaultRiskAnalysisServer", RAFileServerManager.getDefaultFileServer(0));
			}
			}catch (Exception ex) {
				ex.printStackTrace();
		}
    return domainData;
}
	
    /**
     * Builds the selector map keyed by DOMAIN_ID, holding a null-keyed all servers entry, one
     * entry per domain, and the fixed workgroup and device entries added last. A later put with an
     * equal key replaces an earlier entry. An exception part-way returns what was added so far.
     */
    public static HashMap<Long, Object> getDomainIdList() {

	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String, Object> domainData;
        HashMap<Long, Object> domainsMap = new HashMap<Long, Object>();
        Criteria crit;
        DataObject obj;
        Iterator it;
        Row r;

	try {
	    
	    domainData = new HashMap<String, Object>();
	    domainData.put("OBJECT_NAME", rb.getString("fap.common.all_servers"));
	    // HashMap accepts the null key and null value used for this entry; it carries only
	    // defaultServer, not the file-analysis or risk-analysis defaults.
	    domainData.put("OBJECT_ID", null);
	    domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
	    domainData.put("IS_DEFAULT", true);
	    domainData.put("defaultServer", FileAuditServerManagerUtil.getDefaultFileServer(0));
	    domainsMap.put(null, domainData);

	    crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), "", 1);

            obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            it = obj.getRows("DspDomainConfiguration");

            while (it.hasNext()) {
                r = (Row) it.next();
                domainData = new HashMap<String, Object>();
                domainData.put("OBJECT_NAME", (String) r.get("DOMAIN_NAME"));
                // OBJECT_ID carries SOURCE_ID while the outer map key is DOMAIN_ID, so callers
                // must not assume the two are equal.
                domainData.put("OBJECT_ID", (Long) r.get("SOURCE_ID"));
                domainData.put("IS_DEFAULT", r.get("IS_DEFAULT_DOMAIN"));
                domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
                domainData.put("defaultServer", FileAuditServerManagerUtil.getDefaultFileServer(r.get("SOURCE_ID")));
                domainData.put("defaultFileAnalysisServer", StorageAnalyzer.getDefaultFileServer(r.get("SOURCE_ID")));
                domainData.put("defaultRiskAnalysisServer", RAFileServerManager.getDefaultFileServer(r.get("SOURCE_ID")));
                domainsMap.put((Long) r.get("DOMAIN_ID"), domainData);
            }
            
            // The workgroup workstations entry is added only when at least one
            // DspWorkgroupConfiguration row matches IS_WORKSTATION TRUE.
            Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "IS_WORKSTATION"), Boolean.TRUE, 0);
            DataObject endpointWGObject = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", criteria);
            if(!endpointWGObject.isEmpty()){
                domainData = new HashMap<String, Object>();
                domainData.put("WORKGROUP_WORKSTATION_ID", "87718783");
                domainData.put("OBJECT_NAME", rb.getString("fap.common.workgroup_workstations"));
                domainData.put("OBJECT_ID",  DspSourceConstants.DomainType.WORKGROUP_WORKSTATION);
                domainData.put("IS_DEFAULT", false);
                domainData.put("Object_Class", rb.getString("fap.common.text.workgroup"));                
                domainsMap.put(DspSourceConstants.DomainType.WORKGROUP_WORKSTATION, domainData);
            }
            // The workgroup servers entry has no risk-analysis default, and the two device entries
            // below carry only the risk-analysis default.
            domainData = new HashMap<String, Object>();
            domainData.put("OBJECT_NAME", rb.getString("fap.common.workgroup_servers"));
            domainData.put("OBJECT_ID",  FAPConstants.WORKGROUP_SERVERS);
            domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
            domainData.put("IS_DEFAULT", false);
            domainData.put("defaultServer", FileAuditServerManagerUtil.getDefaultFileServer(0));
            domainData.put("defaultFileAnalysisServer", StorageAnalyzer.getDefaultFileServer(0));

            domainsMap.put(FAPConstants.WORKGROUP_SERVERS, domainData);
            
         domainData = new HashMap<String, Object>();
         domainData.put("OBJECT_NAME", rb.getString("dsp.common.workgroup_devices"));
         domainData.put("OBJECT_ID", FAPConstants.WORKGROUP_DEVICES);
         domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
         domainData.put("IS_DEFAULT", false);
         domainData.put("defaultRiskAnalysisServer", RAFileServerManager.getDefaultFileServer(0));

         domainsMap.put(FAPConstants.WORKGROUP_DEVICES, domainData);
         
         domainData = new HashMap<String, Object>();
         domainData.put("OBJECT_NAME", rb.getString("dsp.common.all_devices"));
         domainData.put("OBJECT_ID", FAPConstants.ALL_DEVICES);
         domainData.put("Object_Class", rb.getString("fap.common.text.domain_name"));
         domainData.put("defaultRiskAnalysisServer", RAFileServerManager.getDefaultFileServer(0));
         domainData.put("IS_DEFAULT", true);

         domainsMap.put(FAPConstants.ALL_DEVICES, domainData);
            
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return domainsMap;
    }

    /**
     * Same cache scheme as getDomainDNSName, keyed by DEFAULT_NAMING_CONTEXT and returning
     * DOMAIN_FLAT_NAME. A null argument makes Hashtable.get throw, and the catch returns null.
     */
    public static String getDnFlatName(String defaultNamingContext) {
        String domainFlatName = null;
        Criteria crit;
        DataObject obj;
        Iterator it;
        Row r;

        try {

            if (defaultNamingContextVsFlatDomainName == null) {
                defaultNamingContextVsFlatDomainName = new Hashtable();
            }

            if (defaultNamingContextVsFlatDomainName.get(defaultNamingContext) == null) {
                crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), "", 1);
                obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
                it = obj.getRows("DspDomainConfiguration");
                while (it.hasNext()) {
                    r = (Row) it.next();
                    defaultNamingContextVsFlatDomainName.put(r.get("DEFAULT_NAMING_CONTEXT"), r.get("DOMAIN_FLAT_NAME"));
                }
            }

            domainFlatName = (String) defaultNamingContextVsFlatDomainName.get(defaultNamingContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainFlatName;
    }

    /**
     * Same scheme as getDnFlatName, but each DEFAULT_NAMING_CONTEXT is mapped to DOMAIN_NAME.
     */
    public static String getDNCDomainName(String defaultNamingContext) {
        String domainName = null;
        Criteria crit;
        DataObject obj;
        Iterator it;
        Row r;

        try {

            if (defaultNamingContextVsDomainName == null) {
                defaultNamingContextVsDomainName = new Hashtable();
            }

            if (defaultNamingContextVsDomainName.get(defaultNamingContext) == null) {
                crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), "", 1);
                obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
                it = obj.getRows("DspDomainConfiguration");
                while (it.hasNext()) {
                    r = (Row) it.next();
                    defaultNamingContextVsDomainName.put(r.get("DEFAULT_NAMING_CONTEXT"), r.get("DOMAIN_NAME"));
                }
            }

            domainName = (String) defaultNamingContextVsDomainName.get(defaultNamingContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainName;
    }
    
    /**
     * Queries on every call. When no row matches, the lookup fails inside the try and the method
     * returns null.
     */
    public static String getDomainObjectGuid(Long domainId) {
        String guid = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            Row r = dataObject.getFirstRow("DspDomainConfiguration");
            guid = (String) r.get("OBJECT_GUID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guid;
    }
    
    /**
     * Returns the DEFAULT_NAMING_CONTEXT of the domain with this SOURCE_ID, and null when none
     * matches.
     */
    public static String getUserDistinguishedName(Long sourceID) {
        String distinguishedName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "SOURCE_ID"), sourceID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            Row r = dataObject.getFirstRow("DspDomainConfiguration");
            distinguishedName = (String) r.get("DEFAULT_NAMING_CONTEXT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distinguishedName;
    }
    
    /**
     * Accepts any of three identifiers, the naming context, the DNS name or the flat name, by
     * OR-ing equal-value conditions on the three columns; if several rows match, the first row
     * returned wins.
     */
    public static String getDomainName(String defaultNamingContext) {
        String domainName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, 0);
            crit = crit.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_DNS_NAME"), defaultNamingContext, 0));
            crit = crit.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_FLAT_NAME"), defaultNamingContext, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("DspDomainConfiguration");
                domainName = (String) r.get("DOMAIN_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }
    
    /**
     * String concatenation turns a null context into the text "null"; with context
     * "DC=abc,DC=local" the result is "DC=DomainDNSZones,DC=abc,DC=local".
     */
    public static String getDomainDNSZone(Object domainId) {
        return "DC=DomainDNSZones,"+getDefaultNamingContext(domainId);
    }
    
    /**
     * Resolves through getRootDomainNamingContext, whose cache is keyed by DOMAIN_NAME, so
     * domainId must equal a domain name for a match.
     */
    public static String getForestDNSZone(Object domainId) {
        return "DC=ForestDNSZones,"+getRootDomainNamingContext(domainId);
    }
    
    /**
     * Returns the first DspCredentials row for the source, or null when the query throws.
     */
    public static Row getDomainCredential(Object sourceID) {

	Criteria crit;
        DataObject dataObject;

        try {

            crit = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, 0);

            dataObject = CommonUtil.getPersistence().get("DspCredentials", crit);
            return dataObject.getFirstRow("DspCredentials");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Matches on SOURCE_ID and reads DEFAULT_NAMING_CONTEXT on every call, with no caching.
     */
    public static String getDefaultNamingContext(Object sourceID) {
        String defaultNamingContext = null;
        Criteria crit;
        DataObject dataObject;
        Row r;

        try {
            crit = new Criteria(Column.getColumn("DspDomainConfiguration", "SOURCE_ID"), sourceID, 0);

            dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            r = dataObject.getFirstRow("DspDomainConfiguration");
            defaultNamingContext = (String) r.get("DEFAULT_NAMING_CONTEXT");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultNamingContext;
    }

    /**
     * Matches on DOMAIN_ID and returns that row's DEFAULT_NAMING_CONTEXT column.
     */
    public static String getSchemaNamingContext(Object domainId) {
        String schemaNamingContext = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0);

            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            Row r = dataObject.getFirstRow("DspDomainConfiguration");
            schemaNamingContext = (String) r.get("DEFAULT_NAMING_CONTEXT");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return schemaNamingContext;
    }
    
    /**
     * Like getSchemaNamingContext, this matches DOMAIN_ID and returns the DEFAULT_NAMING_CONTEXT
     * column.
     */
    public static String getConfigurationNamingContext(Object domainId) {
        String schemaNamingContext = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0);

            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            Row r = dataObject.getFirstRow("DspDomainConfiguration");
            schemaNamingContext = (String) r.get("DEFAULT_NAMING_CONTEXT");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return schemaNamingContext;
    }


    /**
     * True only when some row for this DOMAIN_ID has IS_DEFAULT_DOMAIN equal to the string "true"
     * and MESSAGE equal to "Success". Exceptions, including one from a null column value, reach
     * the caller.
     */
    public static boolean isDomainPrivileged(Object domainId) throws Exception {
        Iterator ite;
        Row r;
	boolean status = false;
	String msg = null;
        DataObject obj;
        String defaultDomain = null;

        obj = CommonUtil.getPersistence().get("DspDomainConfiguration", new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0));

        ite = obj.getRows("DspDomainConfiguration");
        while (ite.hasNext()) {
            r = (Row) ite.next();
            defaultDomain = (String) r.get("IS_DEFAULT_DOMAIN");
            if (defaultDomain.equals("true")) {
                msg = (String) r.get("MESSAGE");
                if (msg.equals("Success")) {
                    status = true;
                    break;
                }
            }
        }

        return status;

    }

   /**
    * Scans every loaded row without stopping, so the last row whose IS_DEFAULT_DOMAIN is "true"
    * wins. The result is the empty string when no row is marked, and errors propagate to the
    * caller.
    */
   public static String getDefaultDomainName() throws Exception {
      Iterator ite;
        Row r;
	String defaultDomainName = "";
	String msg = null;
        DataObject obj;
        String defaultDomain = null;

        obj = CommonUtil.getPersistence().get("DspDomainConfiguration", new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), "", 1));

        ite = obj.getRows("DspDomainConfiguration");
        while (ite.hasNext()) {
            r = (Row) ite.next();
            defaultDomain = (String) r.get("IS_DEFAULT_DOMAIN");
            if (defaultDomain.equals("true")) {
                defaultDomainName = (String) r.get("DOMAIN_NAME");
            }
        }
        return defaultDomainName;
   }
   
        /**
         * The cache maps DOMAIN_NAME to DEFAULT_NAMING_CONTEXT and is refilled from the whole
         * table whenever the argument is absent.
         */
        public static String getRootDomainNamingContext(Object domainID) {

        String rootDNC = null;
        Criteria crit;
        DataObject obj;
        Iterator it;
        Row r;

        try {
            if (domainNameVsRDNC == null) {
                domainNameVsRDNC = new Hashtable();
            }

            if (domainNameVsRDNC.get(domainID) == null) {
                crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), "", 1);
                obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
                it = obj.getRows("DspDomainConfiguration");
                while (it.hasNext()) {
                    r = (Row) it.next();
                    domainNameVsRDNC.put(r.get("DOMAIN_NAME"), r.get("DEFAULT_NAMING_CONTEXT"));
                }
            }

            rootDNC = (String) domainNameVsRDNC.get(domainID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootDNC;
    }

    /**
     * The cache stores the list even when it is empty, so a domain with no matches is queried only
     * once until resetValues. The returned list is the cached instance, so changes a caller makes
     * to it show up on later calls.
     */
    public static ArrayList<String> getDNSServers(Object domainID) {
        ArrayList<String> dnsServersList = new ArrayList<String>();
        Criteria crit;
        DataObject obj;
        Iterator<Row> it;
        Row r;

        try {
            if (domainNameVsDNSServers == null) {
                domainNameVsDNSServers = new Hashtable();
            }

            if (domainNameVsDNSServers.get(domainID) == null) {
                crit = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), domainID, 0);
                // Rows must also match the ROLE condition against "DomainController", and the NAME
                // of each matching computer becomes a list entry.
                crit = crit.and(Column.getColumn("DspComputerGeneralDetails", "ROLE"), "DomainController", 2);
                obj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", crit);
                it = obj.getRows("DspComputerGeneralDetails");
                while (it.hasNext()) {
                    r = it.next();
                    dnsServersList.add(r.get("NAME").toString());
                }
                domainNameVsDNSServers.put(domainID, dnsServersList);
            }

            dnsServersList = (ArrayList<String>) domainNameVsDNSServers.get(domainID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dnsServersList;
    }
    
    /**
     * Builds no Criteria and passes a null Row as the condition. Only DataAccessException is
     * caught, so other runtime failures reach the caller.
     */
    public static ArrayList<String> getConfiguredDomainList() {
        
        ArrayList<String> domainList = new ArrayList<String>();
        
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", (Row) null);
            Iterator<Row> rowIterator = dataObject.getRows("DspDomainConfiguration");
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                domainList.add((String) row.get("DOMAIN_NAME"));
            }
            
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return domainList;
        
    }
    
    /**
     * Dispatches on a placeholder token matched case-insensitively, for example "${RDNC}" or
     * "${rdnc}"; an unknown token yields null. The String domainId is passed on unchanged, so each
     * lookup compares it as a String against its own key column.
     */
    public static String getContext(String domainId, String contextType){
        
        if (contextType.equalsIgnoreCase("${defaultNamingContext}")) {
            return getDefaultNamingContext(domainId);
            
        } else if (contextType.equalsIgnoreCase("${schemaNamingContext}")) {
            return getSchemaNamingContext(domainId);
            
        } else if (contextType.equalsIgnoreCase("${configurationNamingContext}")) {
            return getConfigurationNamingContext(domainId);
            
        } else if(contextType.equalsIgnoreCase("${domainDNSZones}")){
            return getDomainDNSZone(domainId);
            
        } else if(contextType.equalsIgnoreCase("${forestDNSZones}")){
            return getForestDNSZone(domainId);
            
        } else if(contextType.equalsIgnoreCase("${RDNC}")){
            return getRootDomainNamingContext(domainId);
        }
        
        return null;
    }
    
    /**
     * Queries by SOURCE_ID each time; a null DOMAIN_NAME makes toString throw, and the catch
     * returns null.
     */
    public static String getDomainNameFromSourceId(Long sourceId) {
        String domainName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "SOURCE_ID"), sourceId, 0);
            DataObject obj = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("DspDomainConfiguration");
                domainName = row.get("DOMAIN_NAME").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainName;
    }
}
