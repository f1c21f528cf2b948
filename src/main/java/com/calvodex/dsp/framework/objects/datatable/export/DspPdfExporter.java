/*
 * Turns the rows of a table export into a PDF document built with the com.lowagie iText API. The
 * constructor picks a font from a system parameter or from the selected locale, then builds the
 * shared fonts and the cell templates. initWriter opens a Document on outStream, with encryption
 * when a password is set, adds a report-details table and registers a page-footer event. addRows
 * fills a PdfPTable and flushes it every pdf_flush_rows_at rows, and it starts a fresh document
 * once the per-file count reaches pdf_split_file_at. closeWriter writes the remaining rows and
 * then closes the document, the writer and the stream in that order.
 */
package com.calvodex.dsp.framework.objects.datatable.export;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.events.PdfPageEventForwarder;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.awt.Color;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DspPdfExporter extends DspExportInterface {
    /**
     * Created by initWriter and created again for each split file; addRows and closeWriter write
     * into the current instance.
     */
    Document document = null;
    PdfWriter writer = null;
    FileOutputStream fos = null;
    /**
     * Built per file by initTableHeadRow and marked incomplete, so each document.add in addRows
     * writes the rows gathered so far while the table stays open for more rows.
     */
    PdfPTable dataTable = null;
    /**
     * Cell templates: callers swap the phrase before each addCell, relying on PdfPTable.addCell
     * copying the cell, so one template serves every cell.
     */
    PdfPCell headerCell = null;
    PdfPCell subReportHeaderCell = null;
    PdfPCell dataCell = null;
    /**
     * Static, so each constructor run replaces the font set that every instance and every
     * PdfFooter draws with.
     */
    static BaseFont baseFont = null;
    static Font reportNameFont = null;
    static Font timeStringFont = null;
    static Font productNameFont1 = null;
    static Font productNameFont2 = null;
    static Font pageNumberFont = null;
    static Font headerFont = null;
    static Font headerDetailFont = null;
    static Font tableHeaderFont = null;
    static Color headerBackgroundColor = null;
    static Font tableTextFont = null;
    static Color borderColor = null;
    /**
     * Point size for table header and body text; headingFontSize is used for the details block and
     * the page decorations.
     */
    private int fontSize = 10;
    private int headingFontSize = 12;

/**
* pdf_flush_rows_at specifies the number of rows after which to flush input data into the output stream. Default for the Framework is 1000
*/
    public int pdf_flush_rows_at = 1000;
/**
* pdf_split_file_at value specifies the number of rows after which a new pdf to be created
* pdf_split_file_at = -1 -> the output is never split
*/
    public int pdf_split_file_at = -1;
    /**
* pdf_paper_size values can be A0 ...A6, LETTER etc
*/
    public String pdf_paper_size = "auto";
    public String pdf_font_file = "";
    public String pdf_font_encoding = "";
    public int pdf_font_size = 10;
    /**
     * When set to 1, setRunDir makes the value cells of the details table right-to-left; any other
     * value keeps the default direction.
     */
    public int pdf_rundir_rtl = 0;
    /**
     * Set by setDefaultExportDetails when the total count is 0; initWriter reads it only after
     * that call to decide on the empty-table message.
     */
    public boolean nodata = false;
    /**
     * Pre-incremented by PdfFooter at each page end; initWriter resets it to 0 so the next page
     * ending prints 1.
     */
    private int pageNumber;

    public DspPdfExporter(ExportParams exportParams) throws Exception {
        super(exportParams);
        try{
            this.exportParams = exportParams;

            // A font file from the pdf_font_file system parameter is used only when it is
            // non-empty and its location is valid; otherwise the font comes from the selected
            // locale's language.
            String pdfFont, pdfEncoding, dbFont = FAPPersUtil.getSyMParameter("pdf_font_file");
            if(dbFont != null && !"".equals(dbFont) && FAPPersUtil.isValidFontLocation(dbFont)){
            	// If you enter your own font file .. specify it under dspsysteparams pdf_font_file and remember pdf_font will be in servers machine.
            	pdfFont = dbFont;
            	pdfEncoding=BaseFont.IDENTITY_H; //Please change this to CP1252 if your font doesn't support Unicode
            	DspExportInterface.logger.log(Level.INFO, "Font for pdf has been obtained from dspsystemparams 'pdf_font_file' - "+pdfFont);

            }else{
            	// Helvetica with CP1252 is the default; Japanese and Chinese switch to the named
            	// CJK fonts and their UCS2 encodings, while German keeps Helvetica but uses
            	// CP1250.
            	Locale locale = LocaleSettings.getInstance().getSelectedLocale();
            	String language = locale.getLanguage();
            	pdfEncoding="CP1252";
            	pdfFont = BaseFont.HELVETICA;
            	if("ja".equals(language)){
            		pdfFont = "KozMinPro-Regular";
                	pdfEncoding = "UniJIS-UCS2-H";

            	}else if("zh".equals(language)){
            		pdfFont = "STSong-Light";
                	pdfEncoding = "UniGB-UCS2-H";

            	}else if("de".equals(language)){
            		pdfEncoding = "CP1250";
            	}
            }

            baseFont = BaseFont.createFont(pdfFont, pdfEncoding, BaseFont.EMBEDDED);
            reportNameFont=new Font(baseFont,headingFontSize,Font.NORMAL,new Color(228, 34, 34));
            timeStringFont=new Font(baseFont,headingFontSize,Font.NORMAL,Color.BLACK);
            productNameFont1=new Font(baseFont,headingFontSize,Font.NORMAL,new Color(0, 204, 0));
            productNameFont2=new Font(baseFont,headingFontSize,Font.NORMAL,Color.BLACK);
            pageNumberFont=new Font(baseFont,headingFontSize,Font.NORMAL,Color.BLACK);
            headerFont = new Font(baseFont,headingFontSize,Font.NORMAL,Color.BLACK);
            headerDetailFont = new Font(baseFont,headingFontSize,Font.UNDERLINE,Color.BLACK);
            tableHeaderFont = new Font(baseFont,fontSize,Font.NORMAL,Color.BLACK);
            borderColor = new Color(155,166,109);
            headerBackgroundColor = new Color(192,192,192);
            tableTextFont = new Font(baseFont,fontSize,Font.NORMAL,Color.BLACK);


            // Body cells get 4pt padding on every side; header cells get 10pt above and below over
            // a grey background.
            dataCell = new PdfPCell();
            dataCell.setBorderColor(borderColor);
            dataCell.setPadding(4.0f);
            headerCell = new PdfPCell();
            headerCell.setBorderColor(borderColor);
            headerCell.setPaddingTop(10.0f);
            headerCell.setPaddingBottom(10.0f);

            headerCell.setBackgroundColor(headerBackgroundColor);
            subReportHeaderCell = new PdfPCell();
            subReportHeaderCell.setPadding(4.0f);
            subReportHeaderCell.setBorderColor(borderColor);
            subReportHeaderCell.setBackgroundColor(new Color(239,239,229));
        }//try
        catch(Exception e)
        {
            // The exception is printed and not rethrown, so the constructor still returns.
            e.printStackTrace();
        }//catch
    }//dspPdfExporter()


    @Override
    public void initWriter() throws Exception {
	
        // getPageSize depends on columnCount, so the column count must already be known when this
        // runs.
        document = new Document(getPageSize());
        writer = PdfWriter.getInstance(document, outStream);
        PdfFooter event = new PdfFooter(exportParams.getExportReportName());
        writer.setPageEvent(event);

        // The same password serves as both user and owner password; readers are only allowed to
        // print, with AES-128 encryption, and this must be set before document.open.
        if(exportParams.password != null && exportParams.password.length() > 0){
            String password = exportParams.password;
            writer.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);

        }

        document.open();


        document.addTitle(exportParams.getExportReportName());
        document.addSubject(exportParams.getExportAnnotation());
        document.addKeywords("CalvoDex DataSecurity Plus");
        document.addAuthor("CalvoDex DataSecurity Plus");
        document.addCreator("CalvoDex DataSecurity Plus");
        // A blank line pushes the details table down from the top margin.
        Paragraph p = new Paragraph("\n");
        document.add(p);

        PdfPTable docHeaderTable = exportDetailsInitialize();
        setDefaultExportDetails(docHeaderTable);
        setExportDetailEndLine(docHeaderTable);
        document.add(docHeaderTable);
        // setDefaultExportDetails above sets nodata, so this check must stay after that call.
        if(nodata){
            addEmptyTableMessage();
        }

	pageNumber = 0;

    }//initWriter()


    /**
     * Header labels are resource-bundle keys resolved through getString; setHeaderRows(1) repeats
     * the first row at the top of every page the table spans.
     */
    void initTableHeadRow() throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        dataTable = new PdfPTable(columnCount);
        dataTable.setWidthPercentage(100.0f);
        dataTable.setComplete(false);
        dataTable.setHeaderRows(1);
        for(int j = 0 ; j < columnDisplayName.size() ; j++){
            headerCell.setPhrase(new Phrase(rb.getString((String)columnDisplayName.get(j)) , tableHeaderFont));
            dataTable.addCell(headerCell);
        }//for
    }//initTableHeadRow()


    /**
     * Two columns with widths 1:4 give labels 20% and values 80% of the page width;
     * setSplitRows(false) keeps each row on one page, and 30pt of space follows the table.
     */
    private PdfPTable exportDetailsInitialize() throws DocumentException{
        PdfPTable docHeaderTable = new PdfPTable(2);
        docHeaderTable.setSplitRows(false);
        docHeaderTable.setWidthPercentage(100.0F);
        docHeaderTable.setWidths(new float[]{1.0F, 4.0F});
        docHeaderTable.setSpacingAfter(30.0f);
        return docHeaderTable;
    }//exportDetailsInitialize()

    /**
     * Row order is a title row, then name and annotation when non-null, the total count and the
     * generation time, and, if extra headers exist, a blank spacer row, a criteria title and the
     * header pairs.
     */
    private void setDefaultExportDetails(PdfPTable docHeaderTable){
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String,Object> exportHeader = exportParams.getAdditionalHeaders();
        PdfPCell cell = new PdfPCell(); 
        cell.setBorder(Rectangle.NO_BORDER);

        cell.setPhrase(new Phrase(rb.getString("dsp.export_as.report_detail"),headerDetailFont));
        docHeaderTable.addCell(cell);
        // The empty cell fills the second column, so the title takes a whole row.
        cell.setPhrase(new Phrase(""));
        docHeaderTable.addCell(cell);
        if(exportParams.getExportReportName() != null){
            insertHeaders(rb.getString("dsp.export_as.report_name"), exportParams.getExportReportName(), docHeaderTable);
        }
        if(exportParams.getExportAnnotation() != null){
            insertHeaders(rb.getString("dsp.export_as.report_anotation"), exportParams.getExportAnnotation(), docHeaderTable);
        }
        
        insertHeaders(rb.getString("dsp.export_as.total_count"), getTotalCount(),  docHeaderTable);
        insertHeaders(rb.getString("dsp.export_as.generated_at"), TimeUtil.formatDate(System.currentTimeMillis()) ,  docHeaderTable);

        // The spacer cell is added twice to fill both columns of one blank row.
        if(!exportHeader.isEmpty()){
            cell.setPhrase(new Phrase(" "));
            docHeaderTable.addCell(cell);
            docHeaderTable.addCell(cell);
            cell.setPhrase(new Phrase(rb.getString("dsp.export_as.report_criteria"),headerDetailFont));
            docHeaderTable.addCell(cell);
            cell.setPhrase(new Phrase(""));
            docHeaderTable.addCell(cell);
            String serverkey = rb.getString("dsp.export_as.server_name"),domainkey = rb.getString("dsp.export_as.domain_name");
            // Server and domain entries are printed first and removed from the map, so the loop
            // below does not print them again; the rest follow in HashMap iteration order.
            if(exportHeader.containsKey(serverkey)){
                insertHeaders(serverkey, exportHeader.get(serverkey), docHeaderTable);
                exportHeader.remove(serverkey);
            }
            if(exportHeader.containsKey(domainkey)){
                insertHeaders(domainkey, exportHeader.get(domainkey), docHeaderTable);
                exportHeader.remove(domainkey);
            }
            for(String header:exportHeader.keySet()){
                 insertHeaders(header,exportHeader.get(header), docHeaderTable);
            }
        }

        if(getTotalCount() == 0){
            nodata = true;
        }
    }//setDefaultExportDetails()


    /**
     * One bottom-bordered cell with 10pt bottom padding follows the last detail row.
     */
    private void setExportDetailEndLine(PdfPTable docHeaderTable){
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.BOTTOM);
        cell.setPaddingBottom(10.0f);
        docHeaderTable.addCell(cell);
    }//setExportDetailEndLine()


    /**
     * Adds one label/value row; value.toString() means value must be non-null, and only the value
     * cell takes the RTL setting.
     */
    private void insertHeaders(String name, Object value, PdfPTable docHeaderTable){
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPhrase(new Phrase(name ,headerFont));
        docHeaderTable.addCell(cell);
        cell.setPhrase(new Phrase(" : "+value.toString() ,headerFont));
        setRunDir(cell);
        docHeaderTable.addCell(cell);
    }//insertHeaders()


    @Override
    public int addRows(String[] data) throws Exception {

        // The counter starts at 0 and only rises, so the default of -1 never matches. With a split
        // of 500, row 501 closes the current document with a right-aligned continuation note and
        // opens a new one through initWriter.
        if(fileRowCounter == pdf_split_file_at){
            dataTable.setComplete(true);
            Paragraph p = new Paragraph("Text_Continued",pageNumberFont);
            p.setSpacingBefore(10.0f);
            p.setAlignment(Paragraph.ALIGN_RIGHT);
            document.add(p);
            document.close();
            initWriter();
            firstRowInFile = true;
            fileRowCounter = 0;
        }//if


        // Each file, including the first, gets its header row just before its first data row.
        if(firstRowInFile){
            initTableHeadRow();
            firstRowInFile = false;
        }//if


        totalRowCounter++;
        fileRowCounter++;

        for(int j = 0; j < data.length; j++){
            String value = data[j];
            if(value != null){
                // Values are formatted per column index by transformColumn before going into a
                // copy of the dataCell template.
                dataCell.setPhrase(new Phrase(transformColumn(value, j), tableTextFont));

                dataTable.addCell(dataCell);
            }
        }//for

        // Flushing counts total rows, not per-file rows: with 1000, rows 1000, 2000 and so on are
        // written out and the stream flushed.
        if(totalRowCounter % pdf_flush_rows_at == 0){
            document.add(dataTable);
            outStream.flush();
        }//if
        return totalRowCounter;
    }//addRows()


    @Override
    public void addEmptyTableMessage() throws DocumentException{
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Writes a centred no-data message only when no row has been added yet; initWriter calls
        // it when nodata is set.
        if(totalRowCounter == 0){
            Paragraph p = new Paragraph(rb.getString("fap.common.no_data_available"),headerFont);
            p.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p);
        }
    }//empty table


    @Override
    public void  closeWriter() throws Exception {
        // Writes whatever addRows has gathered since the last flush.
        if(dataTable != null){
            document.add(dataTable);
        }
        outStream.flush();
        // Each close sits in its own try, so a failure closing the document still lets the writer
        // and then the stream close.
        try{ 
            if(document != null){
                document.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if(writer != null){
                writer.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if(outStream != null){
                outStream.close();
            }
            // Runs only after outStream has been closed.
            checkGDPRZipExport();
        }catch(Exception e){
            e.printStackTrace();
        }
    }//closeWriter()

    // RTL conversion
    private void setRunDir(PdfPCell cell){
        if(pdf_rundir_rtl == 1){
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        }
    }

    /**
     * With "auto", more than 15 columns gives A1, 9 to 15 give A2 and 8 or fewer give A3; for
     * example, 10 columns pick A2. Any other value is passed to PageSize.getRectangle as a size
     * name.
     */
    private Rectangle getPageSize() throws Exception{
        String pageSizeStr = pdf_paper_size;
        if(pageSizeStr.equals("auto")){
            if(columnCount > 15){
                return PageSize.getRectangle("A1");
            }else if(columnCount > 8){
                return PageSize.getRectangle("A2");
            }else
            return PageSize.getRectangle("A3");
        }
        return PageSize.getRectangle(pageSizeStr);
    }

    /**
     * At each page end, draws the report name 10pt above the top margin on the left, the product
     * name 10pt below the bottom margin on the left, and the page number on the right; a
     * TimePeriod header, when present, goes top right.
     */
    class PdfFooter extends PdfPageEventForwarder {

      String exportObject = null;
      PdfFooter(String obj){
          this.exportObject = obj;
      }

       public void onEndPage(PdfWriter writer, Document document){
           try{
                PdfContentByte cb = writer.getDirectContent();
                Phrase repName = new Phrase(exportObject,reportNameFont);
                Chunk prod1 = new Chunk("CalvoDex ",productNameFont1);
                Chunk prod2 = new Chunk("DataSecurity Plus",productNameFont2);
                Phrase prod = new Phrase();
                prod.add(prod1);
                prod.add(prod2);
                
                // The pre-increment means the first page ending after a reset prints page 1.
                Phrase page = new Phrase("Page : "+(++pageNumber),pageNumberFont);

                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, repName,document.left(),(document.top()+10), 0);
                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, prod,document.left(), (document.bottom()-10), 0);
                ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, page,document.right(),(document.bottom()-10), 0);
                if(exportParams.getAdditionalHeaders().get("TimePeriod") != null) {
                    Phrase period = new Phrase( exportParams.getAdditionalHeaders().get("TimePeriod").toString(),timeStringFont);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, period,document.right(),(document.top()+10), 0);
                }
                

           }catch(Exception e){
               // Exceptions are printed so that a failing footer does not stop page output.
               e.printStackTrace();
           }
       }
    } //PdfFooter

    /**
     * Takes the superclass's transformed value and turns it into text: null becomes "-", Integer
     * and Long become plain digits, JSONObject goes through permissionsJsontoString, ZonedDateTime
     * and LocalDate use TimeUtil's default patterns, and anything else uses toString.
     */
    @Override
    public String transformColumn(String columnValue, int index) throws Exception{

        Object value = super.transformColumn(columnValue, index);

        if(value == null){
            return "-";
        }

        if(value instanceof Integer || value instanceof Long){
            return String.valueOf(value);
        }else if(value instanceof JSONObject){
            return permissionsJsontoString((JSONObject)value);
        }else if(value instanceof ZonedDateTime){
            return TimeUtil.formatDateTimeByDefaultDateTimePattern((ZonedDateTime)value);
        }else if(value instanceof LocalDate){
            return TimeUtil.formatDateByDefaultDatePattern((LocalDate)value);
        }else{
            return value.toString();
        }

    }


} //DspPdfExporter
