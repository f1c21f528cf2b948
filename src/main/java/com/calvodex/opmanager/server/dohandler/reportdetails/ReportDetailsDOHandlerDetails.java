package com.calvodex.opmanager.server.dohandler.reportdetails;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the per-file settings and table metadata used when a report-details file is handled, along
 * with the file's location resolved under server.dir.
 */
public class ReportDetailsDOHandlerDetails {

  private String fileUrl = null;

  /**
   * -1 marks a file id that has not been set yet.
   */
  private long fileId = -1;

  private String actualFilePath = null;

  private String serverRole = null;

  private boolean processFile = false;

  private boolean processUVH = false;

  private boolean processData = false;

  private String populateDataBy = null;

  private boolean forcePopulate = false;

  private boolean hasUVH = false;

  private boolean existsInConfFilesXml = false;

  private Map<String,String> tablesWithUVHColumn = null;

  private List<String> context = new ArrayList<String>();

  private List<ReportDetailsDOTableInfo> tableInfoList = new ArrayList<ReportDetailsDOTableInfo>();

  private Map<String,ReportDetailsDOTableInfo> tableVsDOTableInfo = null;

  private String module = null;

  private List sortedTables = null;

  private File file = null;

  private static final Logger LOGGER = Logger.getLogger(ReportDetailsDOHandlerDetails.class.getName());

  /**
   * @return the fileUrl
   */
  public String getFileUrl() {
    return fileUrl;
  }

  /**
   * @param fileUrl the fileUrl to set
   */
  public void setFileUrl(String fileUrl) {
    this.fileUrl = fileUrl;
    // actualFilePath has no public setter, so it always follows the most recent fileUrl.
    this.setActualFilePath(fileUrl);
  }

  /**
   * @return the fileId
   */
  public long getFileId() {
    return fileId;
  }

  /**
   * @return the actualFilePath
   */
  public String getActualFilePath() {
    return actualFilePath;
  }

  /**
   * @param fileUrl the file URL, relative to server.dir, to resolve into the actual path
   */
  private void setActualFilePath(String fileUrl) {
    // The URL is joined to server.dir, so server.dir=/opt/app with fileUrl conf/r.xml gives
    // /opt/app/conf/r.xml.
    File file = new File(System.getProperty("server.dir")+File.separator+fileUrl);
    try {
      // The canonical form resolves "." and ".." segments, so equal locations give equal path
      // strings.
      this.actualFilePath = file.getCanonicalPath();
    } catch (IOException exc) {
      LOGGER.log(Level.INFO, "setActualFilePath() ", exc);
      // If canonicalisation fails, the path stays as the plain joined string, unresolved.
      this.actualFilePath = System.getProperty("server.dir")+File.separator+fileUrl;
    }
  }

  /**
   * @param fileId the fileId to set
   */
  public void setFileId(long fileId) {
    this.fileId = fileId;
  }

  /**
   * @return the context
   */
  public List<String> getContext() {
    // Returns the live list, so changes made by callers alter this object's context.
    return context;
  }

  /**
   * @return the serverRole
   */
  public String getServerRole() {
    return serverRole;
  }

  /**
   * @param serverRole the serverRole to set
   */
  public void setServerRole(String serverRole) {
    this.serverRole = serverRole;
  }

  /**
   * @param context the context to set
   */
  public void setContext(String context) {
    // Values are only appended and never cleared, so repeated calls or input like "BE,be" leave
    // duplicate entries. A null argument fails at the split below.
    if("ALL".equalsIgnoreCase(context)){
      this.context.add("BE");
      this.context.add("CENTRAL");
      this.context.add("PROBE");
    }else{
      // Tokens are not trimmed, so "BE, PROBE" adds only BE because " PROBE" matches nothing.
      List<String> contexts = Arrays.asList(context.split(","));
      // Matching ignores case, and each match is stored in upper case. Unknown tokens are dropped
      // without a message.
      for(String ctx : contexts){
        if("BE".equalsIgnoreCase(ctx)){
          this.context.add("BE");
        }else if("CENTRAL".equalsIgnoreCase(ctx)){
          this.context.add("CENTRAL");
        }else if("PROBE".equalsIgnoreCase(ctx)){
          this.context.add("PROBE");
        }
      }
    }
  }

  /**
   * @return the processData
   */
  public boolean isProcessData() {
    return processData;
  }

  /**
   * @param processData the processData to set
   */
  public void setProcessData(boolean processData) {
    this.processData = processData;
  }

  /**
   * @return the hasUVH
   */
  public boolean isHasUVH() {
    return hasUVH;
  }

  /**
   * @param hasUVH the hasUVH to set
   */
  public void setHasUVH(boolean hasUVH) {
    this.hasUVH = hasUVH;
  }

  /**
   * @return the module
   */
  public String getModule() {
    return module;
  }

  /**
   * @param module the module to set
   */
  public void setModule(String module) {
    this.module = module;
  }

  /**
   * @return the processFile
   */
  public boolean isProcessFile() {
    return processFile;
  }

  /**
   * @param processFile the processFile to set
   */
  public void setProcessFile(boolean processFile) {
    this.processFile = processFile;
  }

  /**
   * @return the processUVH
   */
  public boolean isProcessUVH() {
    return processUVH;
  }

  /**
   * @param processUVH the processUVH to set
   */
  public void setProcessUVH(boolean processUVH) {
    this.processUVH = processUVH;
  }

  /**
   * @return the populateDataBy
   */
  public String getPopulateDataBy() {
    return populateDataBy;
  }

  /**
   * @param populateDataBy the populateDataBy to set
   */
  public void setPopulateDataBy(String populateDataBy) {
    this.populateDataBy = populateDataBy;
  }

  /**
   * @return the forcePopulate
   */
  public boolean isForcePopulate() {
    return forcePopulate;
  }

  /**
   * @param forcePopulate the forcePopulate to set
   */
  public void setForcePopulate(boolean forcePopulate) {
    this.forcePopulate = forcePopulate;
  }

  /**
   * @return the existsInConfFilesXml
   */
  public boolean isExistsInConfFilesXml() {
    return existsInConfFilesXml;
  }

  /**
   * @param existsInConfFilesXml the existsInConfFilesXml to set
   */
  public void setExistsInConfFilesXml(boolean existsInConfFilesXml) {
    this.existsInConfFilesXml = existsInConfFilesXml;
  }

  /**
   * @return the tablesWithUVHColumn
   */
  public Map<String,String> getTablesWithUVHColumn() {
    return tablesWithUVHColumn;
  }

  /**
   * @param tablesWithUVHColumn the tablesWithUVHColumn to set
   */
  public void setTablesWithUVHColumn(Map<String,String> tablesWithUVHColumn) {
    this.tablesWithUVHColumn = tablesWithUVHColumn;
  }

  /**
   * @return the tableInfoList
   */
  public List<ReportDetailsDOTableInfo> getTableInfoList() {
    return tableInfoList;
  }

  /**
   * @param tableInfoList the tableInfoList to set
   */
  public void setTableInfoList(List<ReportDetailsDOTableInfo> tableInfoList) {
    this.tableInfoList = tableInfoList;
  }

  /**
   * @return the tableVsDOTableInfo map
   */
  public Map<String, ReportDetailsDOTableInfo> getTableVsDOTableInfo() {
    return tableVsDOTableInfo;
  }

  /**
   * @return the DOTableInfo for the given table
   */
  public ReportDetailsDOTableInfo getDOTableInfo(String tableName) {
    // This throws NullPointerException until setTableVsDOTableInfo has supplied a map. For a table
    // missing from the map it returns null.
    return tableVsDOTableInfo.get(tableName);
  }

  /**
   * @param tableVsDOTableInfo the tableVsDOTableInfo map to set
   */
  public void setTableVsDOTableInfo(Map<String, ReportDetailsDOTableInfo> tableVsDOTableInfo) {
    this.tableVsDOTableInfo = tableVsDOTableInfo;
  }

  /**
   * @return the sortedTables
   */
  public List getSortedTables() {
    return sortedTables;
  }

  /**
   * @param sortedTables the sortedTables to set
   */
  public void setSortedTables(List sortedTables) {
    this.sortedTables = sortedTables;
  }

  /**
   * @return the file
   */
  public File getFile() {
    return file;
  }

  /**
   * @param file the file to set
   */
  public void setFile(File file) {
    this.file = file;
  }

  @Override
  public String toString() {
    // file, existsInConfFilesXml and tableVsDOTableInfo are left out of this text.
    return "ReportDetailsDOHandlerDetails [fileUrl=" + this.fileUrl + ", fileId=" + this.fileId + ", actualFilePath=" + this.actualFilePath + ", serverRole=" + this.serverRole +
      ", processFile=" + this.processFile + ", processData=" + this.processData + ",processUVH=" + this.processUVH + ", populateDataBy=" + this.populateDataBy +
      ", forcePopulate=" + this.forcePopulate + ", hasUVH=" + this.hasUVH + ", sortedTables=" + this.sortedTables + ", tablesWithUVHColumn=" + this.tablesWithUVHColumn +
      ", context=" + this.context + ", tableInfoList=" + this.tableInfoList +
      ", module=" + this.module + "]";
  }
}
