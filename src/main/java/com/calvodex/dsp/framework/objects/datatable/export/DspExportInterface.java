/*
 * Base for table exporters: it loads a table's visible columns, their display names and their
 * return types, opens the output target, and leaves the format-specific writing to subclasses
 * through initWriter, addRows, addEmptyTableMessage and closeWriter. The constructor must finish
 * before any row is written, because it sets up the column lists and the output stream. When a
 * password is set, output goes first to a per-export temp folder. After the stream is closed,
 * checkGDPRZipExport zips that file, except for PDF, and then streams or copies the result and
 * deletes the folder. transformColumn converts each raw cell through a converter chosen by the
 * column's return type. The two static permission helpers turn ACL JSON into HTML or into plain
 * text.
 */
package com.calvodex.dsp.framework.objects.datatable.export;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.table.TableColumnDataTransformer;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.calvodex.fap.common.server.ServerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DspExportInterface {

    /**
     * One logger shared by every exporter instance and by the static helpers.
     */
    protected static Logger logger = Logger.getLogger("ExportLogger");
    public ExportParams exportParams = null;
    /**
     * Rows written across the whole export, as opposed to fileRowCounter, which counts rows in the
     * current output file; subclasses increment both in addRows.
     */
    protected int totalRowCounter = 0;
    protected int fileRowCounter = 0;
    /**
     * Subclasses use this to emit the column header row once, just before the first data row.
     */
    protected boolean firstRowInFile = Boolean.TRUE;
    /**
     * Built once at class load from the server.dir system property; each export adds its own
     * timestamped subfolder beneath it in setExportTempFolder.
     */
    private static final String TEMP_FOLDER = System.getProperty("server.dir") + File.separator + "Tmp" + File.separator + "auditTemp";

    /**
     * Column ids in display order; an index into this list must match the same index in
     * columnDisplayName and in the row arrays passed to transformColumn.
     */
    protected ArrayList<String> columnList = new ArrayList<>();
    /**
     * Maps a column id to its return-type name, which transformColumn uses to pick a converter; a
     * missing entry is treated as "text".
     */
    protected HashMap<String, Object> columnReturnType = new HashMap<>();
    protected ArrayList<String> columnDisplayName = new ArrayList<>();
    protected int columnCount = 0;    
    protected OutputStream outStream;
    protected int totalCount = 0;
    /**
     * Millisecond timestamp taken in initializeExportParams, used only to name the temp folder for
     * this export.
     */
    private  Long exportTime=0L;
    /**
     * Full temp path for this export; it stays null until initializeExportParams runs, and the
     * password branches of setResponseParams and checkGDPRZipExport need it.
     */
    private String exportTempFolder = null;
    
    /**
     * Static, so one value is shared by every exporter in the JVM; it is reset to null on each
     * construction, and while it is null transformColumn skips the dynamic-column lookup.
     */
    public static Long uniqueIDValue = null;
    public static Long uniqueIDIndex = null;

    /**
     * Constructor for DspExportInterface
     *
     * @param exportParams object of com.calvodex.dsp.framework.objects.datatable.exportParams
     * @throws Exception
     */
    protected DspExportInterface(ExportParams exportParams) throws Exception {
        // initializeExportParams must run before setResponseParams, because the password branch
        // there creates exportTempFolder, which is only set at the end of initialization.
        this.exportParams = exportParams;
        initializeExportParams();
        setResponseParams();
    }

    /**
     * Returns the count of total entries of table, count of data stored in bean/db
     *
     * @return int total count of entries in table
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Set the total count of data stored in bean/db entries
     *
     * @param totalCount int total count of entries
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * returns the count of number of columns
     *
     * @return int count of number of columns
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * set the count of number of columns
     *
     * @param columnCount int number of columns
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * Returns the ArrayList of column ids of the table
     *
     * @return ArrayList<String> of column ids
     */
    public ArrayList<String> getColumnList() {
        return this.columnList;
    }

    /**
     * Set the arrayList of column ids
     *
     * @param columnList ArrayList<String> of column ids of the table
     */
    public void setColumnList(ArrayList<String> columnList) {
        this.columnList = columnList;
    }

    /**
     * Returns the HashMap of columnid and its return type
     *
     * @return HashMap<String, Object> of columnid and its returntype
     */
    public HashMap<String, Object> getColumnReturnType() {
        return columnReturnType;
    }

    /**
     * Set the hashMap of columnid and its returntype
     *
     * @param columnReturnType HashMap<String, Object> of columnid and its returntype
     */
    public void setColumnReturnType(HashMap<String, Object> columnReturnType) {
        this.columnReturnType = columnReturnType;
    }

    /**
     * get ArrayList of columndisplay names
     *
     * @return ArrayList<String> of columnDisplayName
     */
    public ArrayList<String> getColumnDisplayName() {
        return columnDisplayName;
    }

    /**
     * ArrayList of columndisplay names
     *
     * @param columnDisplayName ArrayList<String> columnDisplayName
     */
    public void setColumnDisplayName(ArrayList<String> columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
    }

    /**
     * get all the mandatory properties of export
     *
     * @throws Exception
     */
    private void initializeExportParams() throws Exception {
        
        // Clears any unique id left by an earlier export, because these fields are static and
        // would otherwise carry over.
        uniqueIDValue = null;
        uniqueIDIndex = null;

        // The same column map feeds the visible-column list, the display names and the
        // dynamic-column setup below, so all three describe the same columns.
        ArrayList<HashMap<String, Object>> columnMapList = FrameworkTableUtil.getExportTableColumn(exportParams.getTableID(), exportParams.getUserID(), null);
        columnReturnType = (HashMap<String, Object>) FrameworkTableUtil.getTableColumnIDReturnTypeMap(exportParams.getTableID(), exportParams.getUserID(), null);
        columnList = FrameworkTableUtil.getVisibleColumns(columnMapList);
        // Counts only visible columns, so the count equals columnList.size() and not the full
        // column map.
        columnCount = columnList.size();
        columnDisplayName = (ArrayList<String>) FrameworkTableUtil.getColumnDisplayList(columnMapList);
         
        // Registers this export's columns and view with the DspExportDynamicColumn singleton, so
        // that transformColumn can later ask it for replacement values.
        DspExportDynamicColumn.getInstance().initialize(columnMapList,exportParams.getViewID());
        exportTime = System.currentTimeMillis();
        // Must follow the exportTime assignment, because the folder name is taken from that
        // timestamp.
        setExportTempFolder();
    }

    /**
     * setup the output stream and the response params
     *
     * @throws Exception
     */
    protected void setResponseParams() throws Exception {
        // Three targets: no password with no response writes a file to the export path; no
        // password with a response streams straight to the client; any non-empty password writes
        // to the temp folder so the file can be zipped later.
        if(exportParams.password == null || exportParams.password.length() == 0) {
            if (exportParams.getResponse() == null) {
                String storagePath = exportParams.getExportAbsFilePath();

                // The file name is cleaned by formatString here only; the other two branches use
                // the export file name unchanged.
                outStream = new FileOutputStream(new File(storagePath + File.separator + formatString(exportParams.getExportFileName())));
            } else {

                outStream = exportParams.getResponse().getOutputStream();
                // The content type is derived from the export format string, so a format of "csv"
                // gives "application/csv".
                exportParams.getResponse().setContentType("application/" + exportParams.getExportFormat());
                exportParams.getResponse().setCharacterEncoding("UTF-8");
                // The file name is URL-encoded with UTF-8, so a space in the name becomes "+" in
                // the header.
                exportParams.getResponse().setHeader("content-disposition", "attachment; filename=" + URLEncoder.encode(exportParams.getExportFileName(), "UTF-8"));
            }
        } else {
            // mkdirs creates the timestamped folder and any missing parents; its boolean result is
            // not checked, so a failure shows up only when the FileOutputStream constructor
            // throws.
            new File(exportTempFolder).mkdirs();
            outStream = new FileOutputStream(exportTempFolder + File.separator + exportParams.getExportFileName());
            
        }

    }
    
    /**
     * Zips fromFolder/fileName with the password into a zip named after the file without its
     * extension, copies the zip to saveFolder when that is a different folder, and returns true
     * only when the password is non-empty. For example, "report.csv" gives "report.zip". The file
     * name must contain a dot, or the substring call throws.
     */
    private boolean protectFilesWithPassword(String saveFolder, String fromFolder, String fileName, String password) throws Exception {
        Boolean isZip=false;
        if (password.length() > 0) {
            isZip=true;
            ArrayList<String> fileList = new ArrayList<>();
            fileList.add(fromFolder +File.separator+fileName);
            logger.log(Level.INFO, "protect");
            logger.log(Level.INFO, fileList.toString());
            // The base name passed here has to match resultantFileName below, because the copy
            // step looks for the zip under that name.
            ZipUtility.createZipFiles(fromFolder, fileName.substring(0, fileName.lastIndexOf(".")), new ArrayList<>(), fileList, password, true,true,false);
            
            String resultantFileName = fileName.substring(0, fileName.lastIndexOf("."))+".zip";
            // The comparison ignores case, so two paths that differ only in letter case count as
            // the same folder and no copy is made.
            if(!saveFolder.equalsIgnoreCase(fromFolder)) {
                FileUtils.copyFile(new File(fromFolder + File.separator + resultantFileName), new File(saveFolder + File.separator + resultantFileName));
            }
        }
        return isZip;
        
    }
    
    
    /**
     * Runs after the output stream is closed and does nothing unless a password is set. Non-PDF
     * output is zipped and PDF output is left as it is. The result is then streamed to the client
     * or, for PDF without a response, copied to the export path. In both cases the temp folder is
     * deleted afterwards. Any exception is printed and swallowed, so the caller never sees a
     * failure here.
     */
    public void checkGDPRZipExport() {
         try {
             if(exportParams.password != null && exportParams.password.length() > 0 ) {
                 String ext ="."+exportParams.getExportFormat();
                 if(!exportParams.getExportFormat().equalsIgnoreCase("pdf")) {
                        String saveFolder;
                        String fromFolder;
                        
                        if (exportParams.getResponse() != null) {
                             // With a response, the zip stays in the temp folder, because it is
                             // streamed from there and not saved anywhere else.
                             saveFolder = exportTempFolder;
                             fromFolder= exportTempFolder;
                        } else {
                            // Without a response, protectFilesWithPassword copies the zip from the
                            // temp folder to the export path, since the two folders differ.
                            saveFolder = exportParams.getExportAbsFilePath();
                            fromFolder= exportTempFolder;
                        }
                        // This check only logs whether the temp folder exists; the zip step runs
                        // either way.
                        File tmpFile = new File(fromFolder);
                        if (tmpFile.exists()) {
                            logger.log(Level.INFO, "File present: " + fromFolder);
                        }
                        else {
                            logger.log(Level.INFO, "FILE NOT FOUND: " + fromFolder);
                        }
                        Boolean isZip = protectFilesWithPassword(saveFolder, fromFolder, exportParams.getExportFileName(), exportParams.password);
                        if(isZip) {
                            ext=".zip";
                        }
                 } else
                     ext=".pdf";
                 if(exportParams.getResponse() != null) {
                     // Streams the file named from the formatted file name plus the chosen
                     // extension. That name has to match the name of the file written to the temp
                     // folder, or the read fails.
                     setResponseself(exportTempFolder,exportParams.getExport_formatted_file_name(),ext, exportParams.getResponse());
                     try{
                        File directory = new File(exportTempFolder);
                        // Deletes the folder only when its canonical path lies under the canonical
                        // server.dir, so a folder that resolves elsewhere is left in place.
                        if(directory.exists() && directory.getCanonicalPath().startsWith(new File(System.getProperty("server.dir")).getCanonicalPath())){
                            org.apache.commons.io.FileUtils.forceDelete(new File(directory.getCanonicalPath()));
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                 } else if(exportParams.getExportFormat().equalsIgnoreCase("pdf")) {
                     File sourceFile = new File(exportTempFolder+File.separator+exportParams.getExportFileName());
                     File destFile = new File(exportParams.getExportAbsFilePath()+File.separator+exportParams.getExportFileName());
                     // Only PDF needs this copy, because for other formats the zip step has
                     // already copied the zip to the export path.
                     FileUtils.copyFile(sourceFile, destFile);
            }
                 // Without a response the temp folder is no longer needed once the zip or PDF copy
                 // is done; the response branch above handled its own cleanup.
                 if(exportParams.getResponse()== null)
                    try{
                        File directory = new File(exportTempFolder);
                        if(directory.exists() && directory.getCanonicalPath().startsWith(new File(System.getProperty("server.dir")).getCanonicalPath())){
                            org.apache.commons.io.FileUtils.forceDelete(new File(directory.getCanonicalPath()));
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }
            } 
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    
    /**
     * Sends dir/designFileName+extension to the client as an attachment, setting the length from
     * the file's URL connection and copying one byte at a time through a buffered stream. The
     * content type is always application/zip, even when the file is a PDF. An IOException is
     * rethrown as a ServletException that carries only the message, and both streams are closed in
     * finally.
     */
    private void setResponseself(String dir, String designFileName, String extension, HttpServletResponse response) throws Exception {
        URL exportFile = null;
        URLConnection urlConn = null;
        ServletOutputStream stream = null;
        BufferedInputStream buf = null;

        try {
            exportFile = Paths.get(dir + File.separator + designFileName + extension).toUri().toURL();
            stream = response.getOutputStream();
            // The header name is URL-encoded after the path is built, so the lookup on disk still
            // uses the raw name.
            designFileName = URLEncoder.encode(designFileName + extension, "UTF-8");
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + designFileName + "\"");
            urlConn = exportFile.openConnection();
            response.setContentLength(urlConn.getContentLength());
            buf = new BufferedInputStream(urlConn.getInputStream());
            int readBytes = 0;
            while ((readBytes = buf.read()) != -1) {
                stream.write(readBytes);
            }

        }        catch (IOException ioe) {
            throw new ServletException(ioe.getMessage());
        } finally {
            if (stream != null) {
                stream.close();
            }

            if (buf != null) {
                buf.close();
            }
        }

    }
    private void setResponse(String dir, String designFileName, String extension, HttpServletResponse response) throws Exception {
        URL exportFile = null;
        URLConnection urlConn = null;
        ServletOutputStream stream = null;
        BufferedInputStream buf = null;

        try {
            exportFile = Paths.get(dir + File.separator + designFileName + extension).toUri().toURL();
            stream = response.getOutputStream();
            designFileName = URLEncoder.encode(designFileName + extension, "UTF-8");
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + designFileName + "\"");
            urlConn = exportFile.openConnection();
            response.setContentLength(urlConn.getContentLength());
            buf = new BufferedInputStream(urlConn.getInputStream());
            int readBytes = 0;
            while ((readBytes = buf.read()) != -1) {
                stream.write(readBytes);
            }

        }        catch (IOException ioe) {
            throw new ServletException(ioe.getMessage());
        } finally {
            if (stream != null) {
                stream.close();
            }

            if (buf != null) {
                buf.close();
            }
        }

    }

    /**
     * format the string to remove all file pattern matchers
     *
     * @param unformattedString string to be converted to file path
     * @return String
     * @throws Exception
     */
    private String formatString(String unformattedString) throws Exception {
        // Spaces become underscores, and then each of : \ / * ? " | < > becomes an underscore, so
        // "My Report: Q1?.csv" becomes "My_Report__Q1_.csv".
        String formattedString = unformattedString.replaceAll(" ", "_");
        return formattedString.replaceAll("[:\\\\/*?\\\"|<>]", "_");
    }

    /**
     * Strategy method to initialize the writer object and setting up the headers
     *
     * @throws Exception
     */
    public abstract void initWriter() throws Exception;

    /**
     * Strategy method to dump each row into file based on the export format
     *
     * @param input input data containing the values of each column in each row
     * @throws Exception
     */
    public abstract int addRows(String[] input) throws Exception;

    /**
     * adding a generic message when the table is empty
     *
     * @throws Exception
     */
    public abstract void addEmptyTableMessage() throws Exception;

    /**
     * closing all stream objects and flusing required records
     *
     * @throws Exception
     */
    public abstract void closeWriter() throws Exception;

    
    /**
     * Maps the cell at index to its column id, return type and display name, and may replace the
     * value with a dynamic-column value when uniqueIDValue is set. It then invokes the static
     * converter registered for the lowercased return type with (columnID, value). With no
     * converter, or when columnList is null, the raw string is returned. The index must be within
     * columnList and columnDisplayName, or get throws.
     */
    public Object transformColumn(String  columnValue,int index) throws Exception {        
        if(columnList != null) {
            String columnID = columnList.get(index);
            String returnType =(String) columnReturnType.get(columnID);
            String columnName = columnDisplayName.get(index);
                 
            if(uniqueIDValue != null) {
                String returnVal = null;
                // The lookup key is the display name, not the column id; a null result keeps the
                // original value.
                returnVal = DspExportDynamicColumn.getInstance().updateValuesIfDynamicColumn(columnName,uniqueIDValue,exportParams.getViewID());
                if(returnVal != null) {
                    columnValue = returnVal;
                }
            }
            
            // An unmapped column falls back to the "text" converter, so the result is still
            // converted when a "text" entry exists.
            if(returnType == null) {
                returnType = "text";
            }

            HashMap<String, HashMap<String, Object>> columnConverterMap = TableColumnDataTransformer.getColumnTransformerMap();
            HashMap<String, Object> columnTransformer = columnConverterMap.get(returnType.toLowerCase());
            if (columnTransformer != null) {
                // The stored Method is invoked with a null target, so it has to be static;
                // reflection errors propagate to the caller.
                Method executionMethod = (Method) columnTransformer.get("EXPORT_METHOD_NAME");
                Object transformedValue = executionMethod.invoke(null, columnID, columnValue);
                return transformedValue;
            }
        }
        return columnValue;
    }
    
    /**
    * Convert a permissions Json object into a HTML string
    *  
    * @param jObj JSonObject that is to be converted to a string
    * @return HTML string
    */
   
    static protected String permissionsJsontoHTMLString(JSONObject jObj) {
        // An object with an "acl" key is read as a list of entries, and any other object is
        // treated as one entry. Each entry adds its present fields in a fixed order, in HTML,
        // followed by a blank line. If an exception occurs, it is logged and the string built so
        // far is returned without the closing paragraph tag.
        String returnString = "<p>";
        try{
            List acl = new ArrayList();
            if(jObj.has("acl")) {
                acl = ServerUtil.getInstance().JsonObjectArrayToList((JSONArray)jObj.get("acl"));
            } else {
                acl.add(ServerUtil.getInstance().jsonToMap(jObj));
            }

            for (Object aceObj : acl) {
                Map<String, Object> ace = (Map<String, Object>) aceObj;

                if(ace.containsKey("title")){
                    returnString += "<font size=\"3\"><i>"+ace.get("title").toString()+"</i></font><br>";
                }

                if(ace.containsKey("accessType")){
                    // Only the exact string "Allow" is shown in green; every other value,
                    // including a different case, is shown as Deny in red.
                    if(ace.get("accessType").toString().equals("Allow")) {
                        returnString += "Access Type : <font color=\"green\">Allow</font> | ";
                    } else {
                        returnString += "Access Type : <font color=\"red\">Deny</font> | ";
                    }
                }
                if(ace.containsKey("isInherited")){
                    returnString += "Is Inherited : "+ace.get("isInherited").toString();
                }
                returnString += "<br>";
                if(ace.containsKey("principal")){
                    returnString += "Principal : "+ace.get("principal").toString()+"<br>";
                }            

                if(ace.containsKey("access")){
                    returnString += "Access : "+ace.get("access").toString()+"<br>";
                }
                if(ace.containsKey("appliesTo")){
                    returnString += "Applies To : "+ace.get("appliesTo").toString()+"<br>";
                }
                returnString += "<br>";
            }
            returnString += "</p>";
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Error while converting json to HTML String", e);
        }
        return returnString;
    }
    
    /**
    * Convert a permissions Json object into a string
    *  
    * @param jObj JSonObject that is to be converted to a string
    * @return STring not HTML String
    */
    static protected String permissionsJsontoString(JSONObject jObj) {
        // Builds a plain-text version of the same ACL data with localized labels. The field order
        // differs from the HTML version, and auditEvents is added. Each entry ends with a newline
        // and a space.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String returnString = "";
        try{
            List acl = new ArrayList();
            if(jObj.has("acl")) {
                acl = ServerUtil.getInstance().JsonObjectArrayToList((JSONArray)jObj.get("acl"));
            } else {
                acl.add(ServerUtil.getInstance().jsonToMap(jObj));
            }

            for (Object aceObj : acl) {
                Map<String, Object> ace = (Map<String, Object>) aceObj;

                if(ace.containsKey("title")){
                    returnString += ace.get("title").toString();
                    returnString += "\n";
                }

                if(ace.containsKey("principal")){
                    returnString += rb.getString("fap.table.text.Principal")+" : "+ace.get("principal").toString()+" "+"\n";
                }
                if(ace.containsKey("accessType")){
                    // As in the HTML version, any accessType other than exactly "Allow" is written
                    // as Deny.
                    if(ace.get("accessType").toString().equals("Allow")) {
                        returnString += rb.getString("fap.table.text.AccessType")+" : Allow |";
                    } else {
                        returnString += rb.getString("fap.table.text.AccessType")+" : Deny |";
                    }
                    returnString += "\n";
                }
                
                if(ace.containsKey("access")){
                    returnString += rb.getString("fap.table.text.Access")+" : "+ace.get("access").toString()+" "+"\n";
                }
                
                if(ace.containsKey("isInherited")){
                    returnString += rb.getString("fap.table.text.IsInherited")+" : "+ace.get("isInherited").toString();
                    returnString += "\n";
                }
                
                if(ace.containsKey("appliesTo")){
                    returnString += rb.getString("fap.table.text.Applies_To")+" : "+ace.get("appliesTo").toString()+" "+"\n";
                }

                if(ace.containsKey("auditEvents")){
                    returnString += rb.getString("fap.table.text.Audit_Events")+" : "+ace.get("auditEvents").toString()+" "+"\n";
                }
                // This separator is added after every entry, including the last, so the text
                // always ends with "\n ".
                returnString += "\n ";
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Error while converting json to String", e);
        }
        return returnString;
    }
    
    /**
     * Produces TEMP_FOLDER/ExportTemp/<exportTime>, for example
     * .../auditTemp/ExportTemp/1700000000000 for that millisecond value; exportTime must already
     * be set.
     */
    private void setExportTempFolder() {
        StringBuilder sb = new StringBuilder();
        sb.append(TEMP_FOLDER);
        sb.append(File.separator);
        sb.append("ExportTemp");
        sb.append(File.separator);
        sb.append(exportTime.toString());
        exportTempFolder = sb.toString();
    }
}
