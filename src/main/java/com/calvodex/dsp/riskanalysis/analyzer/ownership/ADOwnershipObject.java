/*
 * Builds an ownership record for a file owner from one permission Properties entry. The
 * constructor fills in missing names from the object cache, sorts the account into local or
 * domain, user or group, builtin or well-known group, and stores a row for it if none exists.
 * getAccountName formats the display name, and getEntityRiskScore turns the flags into a score.
 * The constructor's order matters: resolveProperty writes trustee and domainName before they are
 * read, and analyzeAccountProps sets the flags that addOwnerEntry stores.
 */
package com.calvodex.dsp.riskanalysis.analyzer.ownership;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADOwnershipObject implements OwnershipObject {

  private String objectGuid;
  private String accountSid;
  private String sidType;
  private String accountName;
  private Long domainId;
  private String nativeDomainName;
  private String serverName;
  private String accountType;
  private Properties ownerProps;
  private boolean isLocalAccount;
  /**
   * Defaults to true, so an owner with no sidType counts as a user.
   */
  private boolean isUserAccount = true;
  private boolean isUnknownAccount;
  private boolean isBuiltinAccount;
  private boolean isWellKnownGroup;
  private String userAccountDomainName;
  private Properties nativeProp;
  private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

  public ADOwnershipObject(Long domainId, String serverName, Properties nativeProp) {
    try {
      this.nativeProp = nativeProp;
      // The SID first comes from ownerName; an accountSID entry, when present, replaces it below.
      this.accountSid = (String) nativeProp.get("ownerName");
      this.domainId = domainId;
      // Runs before trustee is read, so a name resolved from the cache is the one stored.
      resolveProperty();
      // Set before analyzeAccountProps and addOwnerEntry, which both read serverName.
      this.serverName = serverName;
      this.objectGuid = null;
      accountType = "unclassified";
      this.accountName = (String) nativeProp.get("trustee");
      this.sidType = (String) nativeProp.get("sidType");
      if (nativeProp.get("accountSID") != null) {
        this.accountSid = (String) nativeProp.get("accountSID");
      }
      analyzeAccountProps();
      // objectGuid is still null at this point, so the key for domain account rows is the account
      // SID.
      if (objectGuid == null) {
        objectGuid = accountSid;
      }
      addOwnerEntry();
    } catch (Exception e) {
      // A failure leaves the object partly set up, for example with a null accountName, and if it
      // comes before addOwnerEntry no row is written.
      e.printStackTrace();
    }
  }

  private void resolveProperty() {
    try {
      // Entries that already carry sidType are used as they are. Otherwise the ownerName SID is
      // looked up; when element 1 of the result is non-null, element 0 becomes trustee and element
      // 2 picks the source whose DOMAIN_NAME becomes domainName.
      if (nativeProp.get("sidType") == null) {
        Object[] ownerDetails = FAPObjectCacheAPI.getInstance().getObjectNameFromSID(domainId, (String) nativeProp.get("ownerName"), null);
        if (ownerDetails[1] != null) {
          Properties domainDetails = DspSourceManager.getInstance().getSource((Long) ownerDetails[2]).getCredentialAsProp();
          String trusteeCache = (String) ownerDetails[0];
          String domainNameCache = (domainDetails.get("DOMAIN_NAME") == null) ? "" : (String) domainDetails.get("DOMAIN_NAME");
          // Writes into the Properties object passed to the constructor, so the caller's list
          // entry also holds the resolved values.
          nativeProp.put("trustee", trusteeCache);
          nativeProp.put("domainName", domainNameCache);
        }
      }
    } catch (Exception e) {
      // On failure the entry is used without the resolved names.
      logger.log(Level.SEVERE, "Exception while resolving nativeProperty for OwnershipAnalysis: ", e);
    }
  }

  private void analyzeAccountProps() {
    try {
      Properties domainDetails = DspSourceManager.getInstance().getSource(domainId).getCredentialAsProp();
      String domainFlatName = (String) domainDetails.get("DOMAIN_FLAT_NAME");
      String sidType = (String) nativeProp.get("sidType");
      String ownerDomainName = (String) nativeProp.get("domainName");
      // Every owner starts as local; only a domainName equal, ignoring case, to the source's flat
      // domain name makes it a domain account. For example, CORP matches corp.
      isLocalAccount = true;
      if (domainFlatName != null && domainFlatName.equalsIgnoreCase(ownerDomainName)) {
        isLocalAccount = false;
        nativeDomainName = domainFlatName;
        userAccountDomainName = domainFlatName;
      } else {
        // Local accounts are qualified with the server name instead of a domain.
        userAccountDomainName = this.serverName;
      }
      if (sidType != null) {
        // Any sidType other than User marks a group, including Alias Account unless the name is
        // Administrator.
        isUserAccount = false;
        if (sidType.equals("User")) {
          isUserAccount = true;
        }
        if (sidType.equals("Alias Account")) { // Builtin alias, such as Administrators
          // Alias accounts are made local and builtin even when the domain name matched above.
          isLocalAccount = true;
          isBuiltinAccount = true;
          if (this.accountName.equals("Administrators")) {
            isUserAccount = false;
          } else if (this.accountName.equals("Administrator")) {
            isUserAccount = true;
          }
        } // Well-known-group like: Anyone, Batch, etc.
        else if (sidType.equalsIgnoreCase("Well-known group")) {
          isWellKnownGroup = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void addOwnerEntry() {
    // Local accounts are matched by SID plus host name, domain accounts by GUID alone; a row is
    // added only when no match exists, so an owner seen again is stored once.
    if (isLocalAccount) {
      try {
        Criteria criteria = new Criteria(Column.getColumn("RALocalAccountDetails", "SID"), accountSid, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("RALocalAccountDetails", "HOST_NAME"), serverName, QueryConstants.EQUAL));
        DataObject dataDO = CommonUtil.getPersistence().get("RALocalAccountDetails", criteria);
        if (dataDO.isEmpty()) {
          // The base row and the detail row go into one DataObject and are added together; the
          // detail row takes whatever ACCOUNT_ID the base row holds at this point.
          Row baseTableRow = new Row("RAOwnershipAccountDetails");
          baseTableRow.set("DISPLAY_NAME", getAccountName());
          baseTableRow.set("ACCOUNT_SOURCE", OwnershipAnalysisHandler.LOCAL_OBJECT);
          dataDO.addRow(baseTableRow);
          Row localTablerow = new Row("RALocalAccountDetails");
          localTablerow.set("ACCOUNT_ID", baseTableRow.get("ACCOUNT_ID"));
          localTablerow.set("ACCOUNT_NAME", this.accountName);
          localTablerow.set("SID", this.accountSid);
          localTablerow.set("HOST_NAME", this.serverName);
          localTablerow.set("UNRESOLVED_SID", false);
          localTablerow.set("IS_USER", isUserAccount);
          localTablerow.set("IS_BUILTIN", isBuiltinAccount);
          localTablerow.set("IS_WELLKNOWN_GROUP", isWellKnownGroup);
          dataDO.addRow(localTablerow);
          CommonUtil.getPersistence().add(dataDO);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        Criteria criteria = new Criteria(Column.getColumn("RAADAccountDetails", "GUID"), objectGuid, QueryConstants.EQUAL);
        DataObject dataDO = CommonUtil.getPersistence().get("RAADAccountDetails", criteria);
        if (dataDO.isEmpty()) {
          Row baseTableRow = new Row("RAOwnershipAccountDetails");
          baseTableRow.set("DISPLAY_NAME", getAccountName());
          baseTableRow.set("ACCOUNT_SOURCE", OwnershipAnalysisHandler.AD_OBJECT);
          dataDO.addRow(baseTableRow);
          Row adTablerow = new Row("RAADAccountDetails");
          adTablerow.set("ACCOUNT_ID", baseTableRow.get("ACCOUNT_ID"));
          adTablerow.set("ACCOUNT_NAME", this.accountName);
          adTablerow.set("SID", this.accountSid);
          adTablerow.set("GUID", this.objectGuid);
          adTablerow.set("IS_USER", isUserAccount);
          // nativeDomainName is set only when the domain name matched, which is the only way to
          // reach this branch.
          adTablerow.set("DOMAIN_NAME", nativeDomainName);
          dataDO.addRow(adTablerow);
          CommonUtil.getPersistence().add(dataDO);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public String getAccountName() {
    if (nativeProp != null) {
      String trusteeName = (String) nativeProp.get("trustee");
      String ownerName = (String) nativeProp.get("ownerName");
      if (trusteeName != null && trusteeName.equals(ownerName)) {
        return this.accountName;
      } else {
        return this.userAccountDomainName + "\\" + this.accountName;
      }
    } else {
      return accountName;
    }
  }

  @Override
  public Integer getEntityRiskScore() {
    /*
     account names with builtin, administrator, 
     wellknown groups, local account which are not part of the domain,
     */
    Integer riskScore = 0;
    // Points add up: local +30 (minus 10 if the name contains Administrator), well-known group
    // +40, and group +30 if local or +10 if domain. For example, the local builtin Administrators
    // alias scores 30 - 10 + 30 = 50, and a domain user scores 0.
    if (isLocalAccount) {
      riskScore += 30;
      if (accountName.contains("Administrator")) {
        riskScore -= 10;
      }
    }

    if (isWellKnownGroup) {
      riskScore += 40;
    }

    if (!isUserAccount) {
      //Group name given          
      if (isLocalAccount) {
        riskScore += 30;
      } else {
        riskScore += 10;
      }
    }

    // A local well-known group reaches 30 + 40 + 30 = 100, the highest score these flags produce.
    if (riskScore > 100) {
      riskScore = 100;
    }
    return riskScore;
  }
}
