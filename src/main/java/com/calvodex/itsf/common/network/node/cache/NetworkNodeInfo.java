/*
 * Holds what is known about one network node: its names, addresses, OS and vendor, site, domain
 * and workgroup IDs, GUID and unique identifier. It also carries cache bookkeeping such as the hit
 * count, the status, and the refresh and new-record flags. The hit count, status and refresh flag
 * have package-private setters, so only classes in this package can change them, while the other
 * fields are freely settable. isWindows derives the platform from the OS and vendor strings.
 */
package com.calvodex.itsf.common.network.node.cache;

import com.calvodex.itsf.common.network.node.CacheStatusContainer;

import java.util.List;

public class NetworkNodeInfo{

  private         String                       name                = null;
  private         String                       ipaddress           = null;
  private         String                       fqdn                = null;
  private         String                       deviceOS            = null;
  private         String                       vendor              = null;
  private         String                       displayname         = null;
  /**
   * New nodes default to site "1" until a caller sets another site.
   */
  private         String                       siteID              = "1";
  private         Long                         serialID            = null;
  private         Long                         refHitCount         = null;
  private         Long                         domainID            = null;
  private         Long                         workgroupID         = null;
  /**
   * Starts true and is only ever set from a primitive boolean, so isRefeshEnabled never unboxes a
   * null.
   */
  private         Boolean                      isRefeshEnabled     = true;
  /**
   * The setter keeps the caller's list itself rather than a copy, so later changes to that list
   * are visible through the getter.
   */
  private         List<String>                 availableIPAddress  = null;
  private         String                       guid                = null;
  /**
   * Stays null until it is set from within this package.
   */
  private         CacheStatusContainer.NodeStatus status           = null;
  private         boolean                      isNewRecord         = false;
  private         boolean                      forceAddWithUniqueName          = false;
  private        String                        uniqueIdentifier            = null;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFqdn() {
    return fqdn;
  }

  public void setFqdn(String fqdn) {
    this.fqdn = fqdn;
  }

  public String getIpaddress() {
    return ipaddress;
  }

  public void setIpaddress(String ipaddress) {
    this.ipaddress = ipaddress;
  }

  public Long getRefHitCount() {
    return refHitCount;
  }

  /**
   * Only code in this package can update the hit count; outside callers can read it but not change
   * it.
   */
  void setRefHitCount(Long refHitCount) {
    this.refHitCount = refHitCount;
  }

  public CacheStatusContainer.NodeStatus getStatus() {
    return status;
  }

  void setStatus(CacheStatusContainer.NodeStatus status) {
    this.status = status;
  }

  public Long getWorkgroupID() {
    return workgroupID;
  }

  public void setWorkgroupID(Long workgroupID) {
    this.workgroupID = workgroupID;
  }

  public Long getDomainID() {
    return domainID;
  }

  public void setDomainID(Long domainID) {
    this.domainID = domainID;
  }

  public Long getSerialID() {
    return serialID;
  }

  public void setSerialID(Long serialID) {
    this.serialID = serialID;
  }

  public String getDeviceOS() {
    return deviceOS;
  }

  public void setDeviceOS(String deviceOS) {
    this.deviceOS = deviceOS;
  }

  public boolean isRefeshEnabled() {
    return isRefeshEnabled;
  }

  void setRefeshEnabled(boolean isRefeshEnabled) {
    this.isRefeshEnabled = isRefeshEnabled;
  }

  public String getSiteID() {
    return siteID;
  }

  public void setSiteID(String siteID) {
    this.siteID = siteID;
  }

  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getDisplayname() {
    return displayname;
  }

  public void setDisplayname(String displayname) {
    this.displayname = displayname;
  }

  public boolean isNewRecord() {
    return isNewRecord;
  }

  public void setNewRecord(boolean isNewRecord) {
    this.isNewRecord = isNewRecord;
  }

  public List<String> getAvailableIPAddress() {
    return availableIPAddress;
  }

  public void setAvailableIPAddress(List<String> availableIPAddress) {
    this.availableIPAddress = availableIPAddress;
  }

  public boolean isWindows(){
    // A null deviceOS counts as Windows; otherwise the OS or the vendor must contain "windows" in
    // any letter case. For example, OS "Linux" with vendor "Microsoft Windows" gives true, while
    // OS "Linux" with a null vendor gives false.
    return (deviceOS == null || deviceOS.toLowerCase().contains("windows") || (vendor != null && vendor.toLowerCase().contains("windows")));
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getGuid(){
    return guid;
  }

  public boolean isForceAddWithUniqueName() {
    return forceAddWithUniqueName;
  }

  public void setForceAddWithUniqueName(boolean forceAddWithUniqueName) {
    this.forceAddWithUniqueName = forceAddWithUniqueName;
  }

  public String getUniqueIdentifier() {
    return uniqueIdentifier;
  }

  public void setUniqueIdentifier(String uniqueIdentifier) {
    this.uniqueIdentifier = uniqueIdentifier;
  }

}
