/*
 * Writes a PDF that lists the incidents found for one file owner, with a summary block and a bar
 * chart above the list. exportTableData drives the flow: PdfExporter loads the table's column
 * setup, opens the output file and builds fonts and reusable cells; fetchOwnerRiskFile runs the
 * search; initWriter opens the iText document and adds the summary table built by
 * setDefaultExportDetails and insertDocTypeChart; addRows appends each incident; closeWriter
 * writes the rest and closes everything. The fonts are static and shared by all instances, while
 * the document, writer, table and stream belong to one instance. These must be set up in that
 * order, because initWriter needs outStream and addRows needs the cells and fonts.
 */
package com.calvodex.dsp.riskanalysis.analyzer.ownership;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.events.PdfPageEventForwarder;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.table.TableColumnDataTransformer;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.objects.reports.RAReportView;
import com.calvodex.fap.common.server.ServerUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-export state, so one instance should serve one export. The pdf_copy counter and the
 * row counters are never reset, which means reusing an instance continues the numbering.
 */
public class OwnershipDetailsExport {
    private static Logger logger = Logger.getLogger("SetAttachmentLogger");
    protected ExportParams exportParams = null;
    protected int totalRowCounter = 0;
    protected int fileRowCounter = 0;
    /**
     * Cleared by the first addRows call after it builds the header row, so the header is created
     * only once per file.
     */
    protected boolean firstRowInFile = Boolean.TRUE;
    private static final String TEMP_FOLDER = System.getProperty("server.dir") + File.separator + "Tmp" + File.separator + "auditTemp";

    /**
     * Visible column IDs from the table configuration. addRows passes a value position to
     * transformColumn, which uses it as an index into this list, so row values are expected to
     * follow this column order.
     */
    protected ArrayList<String> columnList = new ArrayList();
    /**
     * Maps each column ID to its return type. transformColumn uses the type to pick a transformer
     * and falls back to "text" when an ID has no entry.
     */
    protected HashMap<String, Object> columnReturnType = new HashMap();
    protected ArrayList<String> columnDisplayName = new ArrayList();
    /**
     * Number of columns in the PDF data table. It also drives the "auto" paper size in
     * getPageSize.
     */
    protected int columnCount = 0;
    protected OutputStream outStream;
    /**
     * Set from the request in exportTableData before any path is built. It names the output
     * folder, the PDF file and the report title.
     */
    protected String fileOwner = "unknown";
    protected int totalCount = 0;

    public int getTotalCount() {
        return totalCount;
    }

/******** iText specific variables - Starts ********/
    
    Document document = null;
    PdfWriter writer = null;
    FileOutputStream fos = null;
    /*Table object*/
    PdfPTable dataTable = null;
    /*Common cell objects which can be reused*/
    PdfPCell headerCell = null, subReportHeaderCell = null, dataCell = null;
    
    /**
     * Static, so each PdfExporter call replaces the base font and derived fonts for every
     * instance, including a page event that is still writing.
     */
    static BaseFont baseFont = null;
    
    static Font reportNameFont = null;
    static Font timeStringFont = null;
    static Font productNameFont1 = null, productNameFont2 = null;
    static Font pageNumberFont = null;
    
    static Font headerFont = null;
    static Font tableHeaderFont = null;
    static Color headerBackgroundColor = null;
    
    static Font tableTextFont = null;
    static Color borderColor = null; 
    
    /**
     * Point size for table header and body text. The summary block and the page header and footer
     * use headingFontSize instead.
     */
    private int fontSize = 10;
    
    private float headingFontSize = 12;
    
    /**
     * addRows writes the pending table to the document each time the total row count is a multiple
     * of this value. It must not be zero, because it is used as a modulus.
     */
    public int pdf_flush_rows_at = 1000;
    public int pdf_split_file_at = -1;
    /**
     * "auto" lets getPageSize choose A1, A2 or A3 from the column count. Any other value is passed
     * unchanged to PageSize.getRectangle as a page-size name.
     */
    public String pdf_paper_size = "auto";
    public String pdf_font_file = "";
    public String pdf_font_encoding = "";
    public int pdf_font_size = 10;
    /**
     * When set to 1, setRunDir makes the value cells of the summary block run right to left.
     */
    public int pdf_rundir_rtl = 0;
    /**
     * Suffix counter for output folder names. checkIfFileExists raises it until it finds a free
     * name, and exportTableData repeats it in the folder name it returns.
     */
    public int pdf_copy = 0;
    
/******** iText specific variables - Ends ********/


    /*Utility methods*/
    private String formatString(String unformattedString) throws Exception {
        // Turns spaces into underscores first, then replaces each of : \ / * ? " | < > with an
        // underscore. For example, "Q1 report:v2" becomes "Q1_report_v2".
        String formattedString = unformattedString.replaceAll(" ", "_");
        return formattedString.replaceAll("[:\\\\/*?\\\"|<>]", "_");
    }

    /**
     * Fills columnList, columnReturnType, columnCount and columnDisplayName from the table ID and
     * user ID in exportParams. It therefore needs exportParams to be set first, as PdfExporter
     * does.
     */
    private void initializeExportParams() throws Exception {
        ArrayList<HashMap<String, Object>> columnMapList = FrameworkTableUtil.getTableColumn(exportParams.getTableID(), exportParams.getUserID());
        /*Preparing a column id <-> return type map to trigger column transformations*/
        columnReturnType = (HashMap<String, Object>) FrameworkTableUtil.getTableColumnIDReturnTypeMap(exportParams.getTableID(), exportParams.getUserID(), null);
        // Only the visible columns are kept, and columnCount follows from this list rather than
        // from the display-name list.
        columnList = FrameworkTableUtil.getVisibleColumns(columnMapList);
        columnCount = columnList.size();
        columnDisplayName = (ArrayList<String>) FrameworkTableUtil.getColumnDisplayList(columnMapList);
        

    }
    /**
     * Builds the base path "<temp>/SetAttachment/<owner>" and lets checkIfFileExists add a suffix
     * so that an existing folder is never reused.
     */
    private String getExportFileName() {
        return checkIfFileExists(TEMP_FOLDER+File.separator+"SetAttachment"+File.separator+fileOwner);
    }

    /**
     * Probes "<path>_RiskAnalysisRecords" and then "<path>_1_…", "<path>_2_…" and so on until a
     * name does not exist. Because pdf_copy keeps its value, a second call on the same instance
     * starts after the last number used. For example, if only "alice_RiskAnalysisRecords" exists,
     * the result is "alice_1_RiskAnalysisRecords" and pdf_copy becomes 1.
     */
    private String checkIfFileExists(String path) {
        File f = new File(path+"_RiskAnalysisRecords");
        String tempPath = path;
        while(f.exists()){
            tempPath = path + "_" + ++pdf_copy;
            f = new File(tempPath+"_RiskAnalysisRecords");
        }
        return tempPath+"_RiskAnalysisRecords";
    }

    /**
     * Creates the unique folder and targets "<owner>_RiskAnalysisRecords.pdf" inside it. The
     * stream is opened only when the file's canonical path lies under the configured allow-list
     * directory; otherwise an exception is thrown and outStream stays unset.
     */
    protected void setResponseParams() throws Exception {
        String filePath = getExportFileName();
        new File(filePath).mkdirs();
        File file = new File (filePath+File.separator+fileOwner+"_RiskAnalysisRecords"+".pdf");
        // Both sides are compared as canonical paths, so "." and ".." segments in the
        // owner-derived path are resolved before the prefix test.
        String whiteListPath=new File(RAConstants.TempPaths.whiteListPath).getCanonicalPath();
        if(file.getCanonicalPath().startsWith(whiteListPath)){
        outStream = (new FileOutputStream(file));
        }else{
            throw new Exception("RA - Invalid Path - "+filePath);
        }
    }
    
    
    public void setTotalCount(int totalCount){
    	this.totalCount= totalCount;
    }
    
    /**
     * Runs one complete owner export and returns a JSON object naming the created folder. Output
     * goes through this instance's writer and stream. ownerExport only supplies the export
     * parameters, which PdfExporter then copies onto this instance.
     */
    public JSONObject exportTableData(JSONObject jsonData, RAReportView reportObj) throws Exception {
        // Falls back to user ID 1 when there is no credential, or when the credential has no user
        // ID.
        Long userID=1L;
        if(AuthUtil.getUserCredential()!=null){
            Credential credential = AuthUtil.getUserCredential();
            if(credential.getUserId() != null){
                userID = credential.getUserId();
            }
        }
        HashMap fileFormat = new HashMap();
        
        reportObj.constructCriteriaFromJSON(jsonData);
        fileFormat.put("FILE_FORMAT", "PDF");
        DspExportInterface exportHandle=null;
        
        OwnershipDetailsExport ownerExport = new OwnershipDetailsExport();
        ownerExport.exportParams = reportObj.getExportParams(fileFormat, userID);
        int totalRowCounter = 0;
        fileOwner = jsonData.getString("FILE_OWNER").replace("\\", "-");
        PdfExporter(ownerExport.exportParams);

        HashMap<String, Object> incidentData = fetchOwnerRiskFile("FILE_OWNER:"+jsonData.getString("FILE_OWNER").replace("\\", "\\\\\\"));
        JSONArray hitsArr= (JSONArray) incidentData.get("hitsArr");
        Integer totalHits= (Integer)incidentData.get("totalHits");
        setTotalCount(totalHits.intValue());
        // The hits are needed before any data row is written, because initWriter builds the
        // summary counts and the chart from them.
        initWriter(hitsArr);
        
        
        if(totalHits != null && hitsArr != null){
            int resultSize = hitsArr.length();
            for(int i =0; i < resultSize; i++){
                JSONArray recArr = hitsArr.getJSONArray(i);
                int rowSize= recArr.length();
                // Sized to the full hit length, but only the first five slots are filled. addRows
                // skips null entries, so each row produces five cells.
                String[] rowValues = new String[rowSize];

                // Values are read by position within each hit. If hits keep the column order
                // requested in fetchOwnerRiskFile, positions 8, 2, 3, 5 and 4 are FILE_NAME,
                // LOCATION, POLICY_NAME, LAST_ACCESS_TIME and NO_OF_OCCURRENCES.
                rowValues[0] = recArr.getString(8);
                rowValues[1] = recArr.getString(2);
                rowValues[2] = recArr.getString(3);
                // A missing access time is shown as "-". Otherwise the string is parsed as a long
                // timestamp and formatted by TimeUtil.
                if(!recArr.isNull(5))
                	rowValues[3] = TimeUtil.formatDate(Long.parseLong(recArr.getString(5)));
                else
                	rowValues[3] = "-";
                rowValues[4] = recArr.getString(4);
                totalRowCounter = addRows(rowValues);
            }
        }
        closeWriter();
        JSONObject returnJsonObject = new JSONObject();
        // Rebuilds the folder name chosen by checkIfFileExists. It is "alice_RiskAnalysisRecords"
        // when pdf_copy is 0 and "alice_2_RiskAnalysisRecords" when it is 2.
        return returnJsonObject.put("FOLDER_NAME",fileOwner+(pdf_copy == 0 ? "" : ("_" + pdf_copy))+"_RiskAnalysisRecords");
    }
    
    /**
     * Prepares this instance for writing by loading the column setup, opening the output stream,
     * choosing a font, and building the fonts and reusable cells. Any exception is printed rather
     * than rethrown, so the caller goes on with whatever state was set before the failure.
     */
    public void PdfExporter(ExportParams exportParams) throws Exception{
        try{
            this.exportParams = exportParams;
            /*Initializing common export parameters*/
            initializeExportParams();

            /*Initializing response parameters*/
            setResponseParams();

            /* Section for configuring font for PDF */
            
            String dbFont = FAPPersUtil.getSyMParameter("pdf_font_file");            
            String pdfFont = "";
            String pdfEncoding = "";
            
            // A configured font file is used only if it is non-empty and passes the location
            // check. It is paired with the Identity-H encoding.
            if(dbFont != null && !"".equals(dbFont) && FAPPersUtil.isValidFontLocation(dbFont)) {
                pdfFont = dbFont;
                pdfEncoding = "Identity-H";
                logger.log(Level.INFO, "Font for pdf has been obtained from dspsystemparams 'pdf_font_file' - "+pdfFont);
            }
            else {
                // Without a configured font, the choice follows the selected locale's language.
                // Japanese and Chinese get built-in CJK fonts with their UCS2 encodings; German
                // keeps Helvetica but switches to CP1250; every other language uses Helvetica with
                // CP1252.
                Locale locale = LocaleSettings.getInstance().getSelectedLocale();
                String language = locale.getLanguage();

                pdfEncoding = "CP1252";
                pdfFont = "Helvetica";

                if("ja".equals(language)) {
                    pdfFont = "KozMinPro-Regular";
                    pdfEncoding = "UniJIS-UCS2-H";
                }
                else if("zh".equals(language)) {
                    pdfFont = "STSong-Light"; 
                    pdfEncoding = "UniGB-UCS2-H";
                }
                else if("de".equals(language)) {
                    pdfEncoding = "CP1250";
                }
            }           
            // Every static font below derives from this one base font, so the encoding chosen
            // above applies to all text in the PDF.
            baseFont = BaseFont.createFont(pdfFont, pdfEncoding, BaseFont.EMBEDDED);
            
            reportNameFont = new Font(baseFont, headingFontSize, Font.NORMAL, new Color(228,34,34));
            timeStringFont = new Font(baseFont, headingFontSize, Font.NORMAL, Color.BLACK);
            productNameFont1 = new Font(baseFont, headingFontSize, Font.NORMAL, new Color(0,204,0));
            productNameFont2 = new Font(baseFont, headingFontSize, Font.NORMAL, Color.BLACK);
            pageNumberFont = new Font(baseFont, headingFontSize, Font.NORMAL, Color.BLACK);
            
            headerFont = new Font(baseFont, headingFontSize, Font.NORMAL, Color.BLACK);
            
            tableHeaderFont = new Font(baseFont, fontSize, Font.NORMAL, Color.BLACK);
            borderColor = new Color(155, 166, 109);
            headerBackgroundColor = new Color(192, 192, 192);
            tableTextFont = new Font(baseFont, fontSize, Font.NORMAL, Color.BLACK);
            
            /*Initializing common cell objects which can be reused*/
            /*Initializing common data cell*/
            dataCell = new PdfPCell(); //used for table data  ie.,reports and audit data
            dataCell.setBorderColor(borderColor);
            dataCell.setPadding(4);

            /*Initializing common header cell*/
            headerCell = new PdfPCell(); //used for table header eg. in report-header,search criteria etc..
            headerCell.setBorderColor(borderColor);
            headerCell.setPaddingTop(10);
            headerCell.setPaddingBottom(10);
            headerCell.setBackgroundColor(headerBackgroundColor);
            
            /*Initializing common header cell for subheaders*/
            subReportHeaderCell = new PdfPCell();
            subReportHeaderCell.setPadding(4);
            subReportHeaderCell.setBorderColor(borderColor);
            
        subReportHeaderCell.setBackgroundColor(new Color(239,239,229)); 
            
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Searches the incident repository with the given "FILE_OWNER:…" text and asks for nine named
     * columns. It returns the repository's result map, which exportTableData reads under "hitsArr"
     * and "totalHits".
     */
    public HashMap<String, Object> fetchOwnerRiskFile(String owner) throws Exception{

        DEParams deParams = new DEParams();
        deParams.viw.query.search_text = owner;
        String ownerName= deParams.viw.query.search_text;
        ArrayList<String> searchColList = new ArrayList();
        HashMap sortMap = new HashMap();

    	// This local list, not the columnList field, is the select list sent to the search. The
    	// order of its entries sets the positions that exportTableData and setDefaultExportDetails
    	// read.
    	JSONArray columnList = new JSONArray();        
        columnList.put("INCIDENT_ID");
        columnList.put("FILE_TYPE");
        columnList.put("LOCATION");
        columnList.put("POLICY_NAME");
        columnList.put("NO_OF_OCCURRENCES");
        columnList.put("LAST_ACCESS_TIME");
        columnList.put("LAST_MODIFIED_TIME");
        columnList.put("HAS_EVERYONE_ACCESS");
        columnList.put("FILE_NAME");
        
    	DRQuery drQuery= DRQuery.build(ownerName,null,"RAIncidents");
    	deParams.viw.rtable.select_cols = columnList;
    	deParams.viw.query.obj = drQuery;
    	// Asks for rows starting at 1 with a page size of 20000. No further pages are requested.
    	deParams.viw.rtable.page_size=20000;
    	deParams.viw.rtable.row_from=1;
		
    	HashMap<String, Object> incidentData = DE.DR().nodeActions().executeSearchQuery(deParams);
    	

        return incidentData;
    }
    
    

    /**
     * Appends one incident as cells of the data table and returns the running total of rows. The
     * first call builds the table and its header row, so the fonts and headerCell from PdfExporter
     * must already exist.
     */
    public int addRows(String[] data) throws Exception {
        if(firstRowInFile){
            initTableHeadRow();
            firstRowInFile = false;
        }

        totalRowCounter++;
        fileRowCounter++;
        /*Creating the row and adding into table*/
        
        for (int j= 0; j <data.length; j++) {
            String value= data[j];            
            // Null slots are skipped completely, so a row contributes one cell per non-null value.
            // Values are expected to add up to columnCount per row to keep the table aligned.
            if(value != null) {
                String transformValue = transformColumn(value, j);
                // Text that begins with "<" is parsed as HTML, and its elements are added to the
                // cell. All other text becomes a plain phrase in the table font.
                if(transformValue != null && transformValue.startsWith("<")) {
                    for (Object e : HTMLWorker.parseToList(new StringReader(transformValue), null)) {
                            dataCell.addElement((Element) e);
                    }
                }
                else {
                    dataCell.setPhrase(new Phrase(transformColumn(value, j), tableTextFont));
                }
                dataTable.addCell(dataCell);
            }
        }
        
        // The table was marked incomplete in initTableHeadRow, so adding it here writes the rows
        // collected so far. With the default of 1000, this happens at rows 1000, 2000 and so on,
        // and closeWriter adds whatever remains.
        if(totalRowCounter%pdf_flush_rows_at == 0) {
            document.add(dataTable);
            outStream.flush();
        }
                
        return totalRowCounter;
    }
    /**
     * Finds the column ID for the value position, resolves its return type (defaulting to "text"),
     * and reflectively calls the matching static export transformer with the column ID and value.
     * The returned string comes from the original value: "-" when it is null, and otherwise its
     * string form.
     */
    public String transformColumn(String columnValue, int index) throws Exception{
    	
            if(columnList != null){
                String columnID = columnList.get(index);

                String returnType = (String) columnReturnType.get(columnID);

                if(returnType == null) {
                    returnType = "text";
                }

                HashMap<String, HashMap<String, Object>> columnConverterMap = TableColumnDataTransformer.getColumnTransformerMap();
                // Transformer keys are looked up in lower case, so a return type of "Text" matches
                // the "text" entry.
                HashMap<String, Object> columnTransformer = (HashMap<String, Object>) columnConverterMap.get(returnType.toLowerCase());
                if (columnTransformer != null) {
                    Method executionMethod = (Method) columnTransformer.get("EXPORT_METHOD_NAME");
                    // the transformer is invoked, but its result is not used for the export value
                    executionMethod.invoke(null, columnID, columnValue);
                }
            }
            
            Object value = columnValue;
            String result;
            if(value == null) {
                    result = "-";
            }
            else if((value instanceof Integer) || (value instanceof Long)) {
                    result = String.valueOf(value);
            }
            else if(value instanceof JSONObject) {
                    result = (permissionsJsontoHTMLString((JSONObject) value));
            }
            else {
                    result = value.toString();
            }
            return result;
        
    }
    
    /**
     * Renders permission entries as an HTML paragraph. An "acl" array gives one block per entry;
     * otherwise the whole object is treated as one entry. Each block can show the title, the
     * access type, the inherited flag, the principal, the access and what it applies to, each only
     * if present.
     */
    protected static String permissionsJsontoHTMLString(JSONObject jObj) {
            String returnString = "<p>";
            try {
                    List acl = new ArrayList();
                    if(jObj.has("acl")) {
                            acl= ServerUtil.getInstance().JsonObjectArrayToList((JSONArray) jObj.get("acl"));
                    }
                    else {
                            acl.add(ServerUtil.getInstance().jsonToMap(jObj));
                    }
                    for(Object aceObj:acl) {
                            Map<String,Object> ace = (Map<String,Object>) aceObj;

                            if(ace.containsKey("title")) {
                                    returnString += "<font size=\"3\"><i>" + ace.get("title").toString() + "</i></font><br>";
                            }
                            if(ace.containsKey("accessType")) {
                                    // Only the exact string "Allow" is shown in green. Any other
                                    // access type is shown in red as "Deny".
                                    if(ace.get("accessType").toString().equals("Allow")) {
                                            returnString += "Access Type : <font color=\"green\">Allow</font> | ";                                    
                                    }
                                    else {
                                            returnString += "Access Type : <font color=\"red\">Deny</font> | ";                                    
                                    }
                            }
                            if(ace.containsKey("isInherited")) {
                                    returnString += "Is Inherited : " + ace.get("isInherited").toString();
                            }
                            returnString += "<br>";
                            if(ace.containsKey("principal")) {
                                    returnString += "Principal : " + ace.get("principal").toString() + "<br>";
                            }
                            if(ace.containsKey("access")) {
                                    returnString += "Access : " +  ace.get("access").toString() + "<br>";
                            }
                            if(ace.containsKey("appliesTo")) {
                                    returnString += "Applies To : " + ace.get("appliesTo").toString() + "<br>";
                            }
                            returnString += "<br>";
                    }
                    returnString += "</p>";
            }
            catch(Exception e) {
                    // On failure the markup built so far is returned without the closing </p>.
                    logger.log(Level.SEVERE, "Error while converting json to HTML String", e);
            }
            return returnString;
    }
    
    /*Functional methods*/
    /*Creates the header row for the Table from the column list*/
    void initTableHeadRow() throws Exception {
        AdventNetResourceBundle rb = (AdventNetResourceBundle) (ResourceBundleMgr.getInstance()).getBundle();
        dataTable = new PdfPTable(columnCount);
        dataTable.setWidthPercentage(100);
        dataTable.setComplete(false);
        dataTable.setHeaderRows(1);
        for (int j = 0; j < columnDisplayName.size(); j++) {
          headerCell.setPhrase(new Phrase(rb.getString((columnDisplayName.get(j))), tableHeaderFont));
          dataTable.addCell(headerCell);
        }
    }  
    
    /**
     * In "auto" mode, more than 15 columns gives A1, 9 to 15 gives A2, and 8 or fewer gives A3.
     * For example, 10 columns gives A2.
     */
    private Rectangle getPageSize() throws Exception {
        String pageSizeStr = pdf_paper_size;
        if(pageSizeStr.equals("auto")) {
            if(columnCount > 15) {
                return PageSize.getRectangle("A1");
            }
            else if(columnCount > 8) {
                return PageSize.getRectangle("A2");
            }
            else {
                return PageSize.getRectangle("A3");
            }
        }
        else {
                return PageSize.getRectangle(pageSizeStr);
        }
    }
    
    /**
     * Page counter for the footer. PdfFooter increments it before drawing, and initWriter resets
     * it to 0 after the summary block is added.
     */
    private int pageNumber;
        /**
         * Opens the iText document on outStream, so setResponseParams must have run first. It
         * registers the page event, applies optional encryption before open, sets the metadata,
         * then adds a blank line and the summary table built from the incident hits.
         */
        public void initWriter(JSONArray incidentData) throws Exception{
        /* Creating a new document object */
        document = new Document(getPageSize());
        /* Creating a writer object which can be used to add custom headers, footer and data to the PDF */
        writer = PdfWriter.getInstance(document, outStream);
        PdfFooter event = new PdfFooter(getExportReportName());
        
        /* Adding custom header and footer to all the pages of the document*/
        writer.setPageEvent(event);
        
        /* Adding password to open pdf*/
        if(exportParams.password != null && exportParams.password.length() > 0) {
            String password = exportParams.password;
            // The same export password is given as both the user password and the owner password.
            writer.setEncryption(password.getBytes(), password.getBytes(), 4 | 0x804, 2);
        }
        
        document.open();
        /*Update report related info*/
        document.addTitle(getExportReportName());
        document.addSubject(exportParams.getExportAnnotation());
        document.addKeywords("CalvoDex DataSecurity Plus");
        document.addAuthor("CalvoDex DataSecurity Plus");
        document.addCreator("CalvoDex DataSecurity Plus");
        
        /*Adding a small blank line*/
        Paragraph p=new Paragraph("\n");
        document.add(p);
        
        
        PdfPTable docHeaderTable = exportDetailsInitialize();

        setDefaultExportDetails(docHeaderTable, incidentData);
        
        setExportDetailEndLine(docHeaderTable);
        
        document.add(docHeaderTable);
        
        /* Setting the page number to 0 */
        pageNumber = 0;

    }    
    
    /**
     * Used both as the PDF title and as the heading drawn on each page. For example, "alice" gives
     * "alice Records".
     */
    private String getExportReportName() {
        return fileOwner + " Records";
    }
    
    /**
     * Counts hits per file type (position 1), draws a horizontal bar chart of the counts, and
     * returns the picture cut into six equal horizontal strips. setDefaultExportDetails puts one
     * strip in each of its six summary rows, so together they rebuild the chart beside the counts.
     */
    private BufferedImage[] insertDocTypeChart(JSONArray incidentData) throws JSONException, IOException, BadElementException {
        AdventNetResourceBundle rb = (AdventNetResourceBundle) (ResourceBundleMgr.getInstance()).getBundle();
        HashMap<String, Integer> docTypes = new HashMap<>();
        HashSet<String> uniqueDocTypes = new HashSet<>();
        for (int i = 0; i < incidentData.length(); i++) {
            String type = incidentData.getJSONArray(i).getString(1);
            if (docTypes.containsKey(type)) {
                int val = docTypes.get(type);
                docTypes.put(type, val + 1);
            } else {
                docTypes.put(type, 1);
            }
            uniqueDocTypes.add(type);
        }
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        Iterator<String> i = uniqueDocTypes.iterator();
        while (i.hasNext()) {
            String docType = i.next();
            // Bars follow the HashSet iteration order, not the order the types first appear in the
            // data.
            dataset.addValue(docTypes.get(docType), "", docType);
        }
        JFreeChart barChart = ChartFactory.createBarChart("",
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.ylabel.file_types"),
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.xlabel.count"), 
                dataset,
                PlotOrientation.HORIZONTAL, false, true, false);
        TextTitle seriesTitle= new TextTitle(rb.getString("dsp.risk_analysis.ownership_analysis.attachment.types_of_files_statistics"), new java.awt.Font("Dialog", java.awt.Font.BOLD, 30));
        barChart.setTitle(seriesTitle);
        barChart.setBackgroundPaint(new Color(255, 255, 255));
        
        final BarRenderer r = (BarRenderer) barChart.getCategoryPlot().getRenderer();
        r.setSeriesPaint(0, Color.CYAN);
        r.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        r.setBaseItemLabelsVisible(true);
        r.setBaseItemLabelFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 20));
        
        CategoryPlot plot = barChart.getCategoryPlot();
        java.awt.Font font3 = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 25);
        plot.getDomainAxis().setLabelFont(font3);   
        plot.getDomainAxis().setTickLabelFont(font3);
        plot.getRangeAxis().setLabelFont(font3);
        plot.getRangeAxis().setTickLabelFont(font3);
        ValueAxis yAxis = plot.getRangeAxis();
        // Counts are whole numbers, so integer tick units stop fractional axis labels.
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
        // With n file types, the height is 300 pixels when n*50 is below 300, that is for five
        // types or fewer; otherwise it is n*100. For example, 3 types gives 300 and 7 types gives
        // 700. The width is always three times the height.
        int height = (docTypes.size() * 100) / 2 < 300 ? 300 : (docTypes.size() * 100);
        BufferedImage image =
                barChart.createBufferedImage(height * 3, height);
        BufferedImage[] imgs = new BufferedImage[6];
        PdfPCell cell = null;
        /* Slicing the chart into six horizontal strips, one per header row */
        for (int img=0; img<6; img++) {
            imgs[img] = 
                new BufferedImage(height * 3, height / 6, image.getType());
            Graphics2D img_creator = imgs[img].createGraphics();
            // Copies source rows from height/6*img to height/6*img+height/6 into strip img at full
            // width.
            img_creator.drawImage(image, 0, 0, height * 3, height / 6, 0, height / 6 * img, height * 3, height / 6 * img + height / 6, null);
            com.lowagie.text.Image.getInstance(imgs[img], null);
        }
        return imgs;
    }
    /**
     * Adds a single cell with only a bottom border and 10 points of bottom padding, as a closing
     * line under the summary rows.
     */
    private void setExportDetailEndLine(PdfPTable docHeaderTable) {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.BOTTOM);
        cell.setPaddingBottom(10);
        docHeaderTable.addCell(cell);
    }

    /**
     * Adds six summary rows to the header table. Each row holds a chart strip, a label and a
     * count. The first row shows the number of hits returned, and the other five are counted in
     * one pass over the hits.
     */
    private void setDefaultExportDetails(PdfPTable docHeaderTable, JSONArray incidentData) throws JSONException, BadElementException, IOException {
        AdventNetResourceBundle rb = (AdventNetResourceBundle) (ResourceBundleMgr.getInstance()).getBundle();
        int AboveThresholdRisk = 0, modifiedWithinWeek = 0, 
                accessedWithinWeek = 0, 
                accessToEveryone = 0, 
                GDPRViolations = 0;
        BufferedImage[] img = insertDocTypeChart(incidentData);
        insertHeaders(img[0], 
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.no_of_sensitive_entities"), 
                incidentData.length(), docHeaderTable);
        for (int i = 0; i < incidentData.length(); i++) {
            JSONArray each = incidentData.getJSONArray(i);
            if (each.getString(3).equalsIgnoreCase("GDPR Policy")) {
                GDPRViolations += 1;
            }
            // Position 4 is parsed as an int and counted when it is above 70. For example, "85" is
            // counted and "70" is not.
            if (Integer.parseInt(each.getString(4)) > 70) {
                AboveThresholdRisk += 1;
            }

            Long currentTime = System.currentTimeMillis();

            // 604800 * 1000 is 604,800,000 ms, which is seven days and fits in an int. A hit
            // counts when its timestamp at position 5 (access) or 6 (modification) is no older
            // than that. Null timestamps are skipped.
            if (!each.isNull(5) && currentTime - (604800 * 1000) <= Long.parseLong(each.getString(5))) {
                accessedWithinWeek += 1;
            }
            if (!each.isNull(6) && currentTime - (604800 * 1000) <= Long.parseLong(each.getString(6))) {
                modifiedWithinWeek += 1;
            }
            // Position 7 counts as everyone-access only when it equals "t", ignoring case.
            if (!each.isNull(7) && each.getString(7).equalsIgnoreCase("t")) {
                accessToEveryone += 1;
            }
        }
        
        insertHeaders(img[1], 
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.sensitive_files_with_risk_score"), 
                AboveThresholdRisk, docHeaderTable);
        insertHeaders(img[2], 
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.sensitive_files_modified_within"), 
                modifiedWithinWeek, docHeaderTable);
        insertHeaders(img[3], 
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.sensitive_files_accessed_within"), 
                accessedWithinWeek, docHeaderTable);
        insertHeaders(img[4], 
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.sensitive_files_with_access_permission"), 
                accessToEveryone, docHeaderTable);
        insertHeaders(img[5], 
                rb.getString("dsp.risk_analysis.ownership_analysis.attachment.sensitive_files_with_gdpr_violations"), 
                GDPRViolations, docHeaderTable);
    }

    /**
     * Adds three cells that form one row of the three-column summary table: the image strip, the
     * label, and " : value". Only the value cell gets the right-to-left setting. A single cell
     * object is reused, changed between the addCell calls.
     */
    private void insertHeaders(BufferedImage img, String name, Object value, PdfPTable docHeaderTable) throws BadElementException, IOException {
        PdfPCell cell = new PdfPCell();
        com.lowagie.text.Image jpeg = com.lowagie.text.Image.getInstance(img, null);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingTop(0);
        cell.setPaddingBottom(0);
        cell.setImage(jpeg);
        docHeaderTable.addCell(cell);
        cell.setPhrase(new Phrase(name, headerFont));
        docHeaderTable.addCell(cell);
        cell.setPhrase(new Phrase(" : " + value.toString(), headerFont));
        setRunDir(cell);
        docHeaderTable.addCell(cell);
    }

    private void setRunDir(PdfPCell cell) {
        if(pdf_rundir_rtl == 1) {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);            
        }
    }

    /**
     * Three columns in width ratio 6:4:1, so the chart strip column is the widest. Rows are kept
     * whole across page breaks, and 30 points of space follow the table.
     */
    private PdfPTable exportDetailsInitialize() throws DocumentException {
        PdfPTable docHeaderTable = new PdfPTable(3);
        docHeaderTable.setSplitRows(false);
        docHeaderTable.setWidthPercentage(100);
        docHeaderTable.setWidths(new float[]{6,4,1});
        docHeaderTable.setSpacingAfter(30);
        return docHeaderTable;
    }
    
    /**
     * Adds the rows of the data table not yet written, if any row was ever added, then flushes. It
     * closes the document, the writer and the stream, each in its own try block so that one
     * failure does not skip the rest.
     */
    public void closeWriter() throws Exception{
        if (dataTable != null) {
            document.add(dataTable);
        }
        outStream.flush();
        try {
                if(document != null) {
                    document.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            try {
                if(writer != null) {
                    writer.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            try {
                if(outStream != null) {
                    outStream.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
    }
    
    /*Class to add custom header and footer to all the pages of a document*/
    class PdfFooter extends PdfPageEventForwarder {

            /*Hold values to be put on the Header and Footer*/
            String exportObject = null; 

            /*Constructor for the Header class which initializes the objects*/
            PdfFooter(String obj)
            {
                // Keeps the report name drawn at the top of each page.
                exportObject = obj;
            }
            
            /*This method is called for every end of page and it is used add values to the header and the footer of each page*/
            public void onEndPage(PdfWriter writer, Document document)
            {
                // Runs after each page and draws on the page's direct content: the report name
                // above the top margin on the left, the product name in two colours and "Page : n"
                // below the bottom margin, and an optional period on the top right. Exceptions are
                // printed so that one page's failure does not stop the document.
                try {
                    /*Initialize direct content which will be used to add the content to each pdf page*/
                    PdfContentByte cb = writer.getDirectContent();                    
                    
                    /*Creating the report name phrase for the header*/
                    Phrase repName = new Phrase(exportObject, reportNameFont);
                    
                    /*Creating the productName phrase for the footer*/
                    Chunk prod1 = new Chunk("CalvoDex ", productNameFont1);
                    Chunk prod2 = new Chunk("DataSecurity Plus", productNameFont2);
                    Phrase prod = new Phrase();
                    prod.add(prod1);
                    prod.add(prod2);
                    
                    /*Creating the page number phrase for the footer*/
                    Phrase page = new Phrase("Page : "+ (++pageNumber), pageNumberFont);

                    /*Adding the Header and Footer contents  into respective positions using the direct content object*/
                    ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, repName, document.left(), document.top() + 10, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, prod, document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, page, document.right(), document.bottom() - 10, 0);
                    // The time-period text is drawn only when the export parameters carry a
                    // "TimePeriod" header.
                    if(exportParams.getAdditionalHeaders().get("TimePeriod") != null) {
                        Phrase period = new Phrase(exportParams.getAdditionalHeaders().get("TimePeriod").toString(),timeStringFont);
                        ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, period, document.right(), document.top() + 10, 0);
                    }
                    
                }
                catch(Exception e) {
                        e.printStackTrace();
                }
            }

    }
    


}
