/*
 * Buffers exported rows and turns them into a PDF through JasperReports, in batches of up to 5000
 * rows. onStart must run first: it creates the print list, renders the chart and picks the
 * temp-file prefix under export_temp. Each full batch, and the remainder at onComplete, loads the
 * model JRXML and sizes its page to the columns. It then lays out the title, footer and page
 * header, compiles the design and fills it to a .jrprint file that is added to jrExportList.
 * exportedPages and the prms map carry state between batches, and onComplete exports every
 * collected print into one PDF, optionally encrypted, before deleting the temp files.
 */
package com.calvodex.idmf.fw.export;

import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PDFExporter extends IDMReportExporter {
    private static final Logger LOGGER = Logger.getLogger(PDFExporter.class.getName());
    /**
     * Rows held in memory before they are filled into their own print file; a larger value means
     * fewer files but more memory per batch.
     */
    private static final int MAX_BATCH_COUNT = 5000;

    /**
     * Rows of the current batch, each already converted by handleData; replaced by a new empty
     * list once a batch has been filled.
     */
    ArrayList<String[]> valuesArray = new ArrayList<>();
    /**
     * Column widths are computed from the first batch only and reused, so every batch in the PDF
     * has the same column layout.
     */
    LinkedHashMap<Integer, Integer> colIndexVsWidth = null;
    JRExportList jrExportList = null;
    /**
     * currentJasperPage numbers the batch files; exportedPages is the total page count filled so
     * far, and a nonzero value marks a batch as not the first.
     */
    private int currentJasperPage = 0;
    private int exportedPages = 0;
    /**
     * Result of exportChart; null means no chart, which removes the chart element and sets
     * PRINT_CHART to FALSE.
     */
    private String chartSVG;
    private String fileStoragePath;

    /**
     * Returns the length in characters of the longest localized key across all property objects,
     * e.g. localized keys "Domain" and "Generated By" give 12; setTitle turns it into the label
     * column width.
     */
    private static int normalize(JSONArray extraProperties) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        int maxlen = 0;
        for (int i = 0; i < extraProperties.length(); i++) {
            JSONObject extraProperty = extraProperties.getJSONObject(i);
            Iterator it = extraProperty.keys();
            while (it.hasNext()) {
                String key = rb.getString((String) it.next());
                maxlen = (maxlen > key.length()) ? maxlen : key.length();
            }
        }
        return maxlen;
    }


    /**
     * The temp folder is created only when absent; fileStoragePath is a prefix to which each batch
     * appends its number and ".jrprint".
     */
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        jrExportList = new JRExportList();

        chartSVG = exportChart();

        String basePath = new File(IDMExportHandler.getBasePath()).getPath();
        if (!(new File(basePath + File.separator + "export_temp").exists())) {
            FileUtils.forceMkdir(new File(basePath + File.separator + "export_temp"));
        }
        fileStoragePath = basePath + File.separator + "export_temp" +
                File.separator + exporter.getExportId().toString();
    }

    /**
     * The list is filled only when it reaches exactly MAX_BATCH_COUNT, and the fill then empties
     * it, so the count never passes that limit.
     */
    @Override
    public void onNext(Object[] values) throws Exception {
        super.onNext(values);
        valuesArray.add(handleData(values));

        if (valuesArray.size() == MAX_BATCH_COUNT) {
            constructJasperForCurrentBatch();
        }
    }

    /**
     * Does nothing on an empty list, so the final call from onComplete adds no empty print when
     * the row total is an exact multiple of the batch size.
     */
    private void constructJasperForCurrentBatch() throws Exception {
        if (!valuesArray.isEmpty()) {
            calculateWidth();
            JasperDesign jasperDesign = JRXmlLoader.load(ExportConfig.JRXML_MODEL);
            JRDesignBand title = (JRDesignBand) jasperDesign.getTitle();
            JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
            JRDesignBand columnHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detail = (JRDesignBand) jasperDesign.getDetail();

            JRDesignBand footer = (JRDesignBand) jasperDesign.getPageFooter();
            // Fixed header height, which setLogo collapses to 0 when the logo is excluded.
            pageHeader.setHeight(60);

            Properties properties = new Properties();
            properties.put("TITLE", rb.getString(exporter.title));
            properties.put("EXS_LOGO_IN_ALL_HEADER", exporter.excludeLogoInAllHeaders ? "TRUE" : "FALSE");

            // Page width is the column widths plus 5 points of padding on each side of every
            // column plus a 60-point margin, e.g. 3 columns totalling 300 give 300 + 30 + 60 =
            // 390.
            int pageWidth = JRDesignUtil.calculateTotalWidth(colIndexVsWidth) + ((exportReportColumns.length() * 5) * 2) + 60;

            jasperDesign.setPageWidth(pageWidth);

            setFooter(footer, pageWidth);

            setTitle(jasperDesign, title, pageWidth, properties.getProperty("TITLE"), properties, exporter.headerProperties, exporter.excludeLogoInAllHeaders);

            // After the first batch the title band is emptied and flattened so the title shows
            // only at the start of the PDF, and IS_FIRST_BATCH lets the page header print from
            // page 1 of these batches.
            if (exportedPages > 0) {
                JRElement[] elements = title.getElements();
                for (int i = 0; i < elements.length; i++) {
                    title.removeElement((JRDesignElement) elements[i]);
                }
                title.setHeight(0);
                properties.setProperty("IS_FIRST_BATCH", "FALSE");
            } else {
                // The first batch always sends EXS_LOGO_IN_ALL_HEADER as FALSE, so its header is
                // held back only on its own page 1, where the title band is shown.
                properties.put("EXS_LOGO_IN_ALL_HEADER", "FALSE");
                properties.setProperty("IS_FIRST_BATCH", "TRUE");
            }

            if (chartSVG != null) {
                properties.put("PRINT_CHART", "TRUE");
                properties.put("CHART_PATH", chartSVG);
            } else {
                properties.put("PRINT_CHART", "FALSE");
            }

            setLogo(pageHeader, exporter.excludeLogoInAllHeaders);

            JRDesignUtil.fillBand(colIndexVsWidth, jasperDesign, columnHeaderBand, detail, exporter);

            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            // Pages produced by earlier batches are passed to the fill as a parameter.
            properties.put("EXPORTED_PAGES", exportedPages);

            if (exporter.getLogoPath() != null) {
                properties.put("EXS_LOGO_PATH", new File(exporter.getLogoPath()).getCanonicalPath());
            }

            File tempFile = new File(fileStoragePath);
            String jprintPath = tempFile.getPath() + currentJasperPage + ".jrprint";
            // Merges in the values that setTitle stored for the $P{Prop-...} parameters it
            // declared on this design.
            properties.putAll(prms);
            // The fill reads the current batch through ReportJRDataSource and writes the result to
            // the batch file, not to memory.
            JasperFillManager.fillReportToFile(jasperReport, jprintPath, properties, new ReportJRDataSource(valuesArray, exporter));
            jrExportList.add(jprintPath);

            currentJasperPage++;
            // The entry just added is read back as a JasperPrint so its page count can be added to
            // exportedPages for the next batch.
            JasperPrint jprint = (JasperPrint) jrExportList.get(jrExportList.size() - 1);
            exportedPages += jprint.getPages().size();

            valuesArray = new ArrayList<>();
        }
    }

    /**
     * Runs the width calculation only on the first call, so later batches keep those widths even
     * if their values are longer.
     */
    private void calculateWidth() throws Exception {
        if (colIndexVsWidth == null) {
            colIndexVsWidth = JRDesignUtil.calculateWidth(exporter.exportReportColumns, 9, valuesArray);
        }
    }

    @Override
    public void onComplete() throws Exception {
        // With no data, a single row holding the localized "no data" message under one
        // blank-titled column is built, so the PDF still shows a table.
        if (exporter.isEmpty) {
            valuesArray.add(new String[]{rb.getString("ads.reports.table.no_data_to_display")});
            exporter.exportReportColumns = new JSONArray();
            exporter.exportReportColumns.put(new JSONObject().put("FIELD_DISPLAY_NAME", ""));
        }

        // Fills whatever rows remain since the last full batch.
        constructJasperForCurrentBatch();
        OutputStream output = exporter.outputStream;

        JRExporter pdfExporter = new JRPdfExporter();
        // The same password is used as user and owner password with a 128-bit key; the permissions
        // value is passed on as given.
        if (exporter.isPasswordProtected) {
            pdfExporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
            pdfExporter.setParameter(JRPdfExporterParameter.IS_128_BIT_KEY, Boolean.TRUE);
            pdfExporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, exporter.getPassword());
            pdfExporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, exporter.getPassword());
            pdfExporter.setParameter(JRPdfExporterParameter.PERMISSIONS, 2068);
        }

        // All batch prints go to the exporter as one list, so they come out as a single PDF
        // document.
        pdfExporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrExportList);
        pdfExporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
        pdfExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,output);
        pdfExporter.setParameter(JRPdfExporterParameter.METADATA_TITLE,exporter.getTitle());
        pdfExporter.exportReport();

        // Temp print files and the temp logo are deleted only after the export has finished, and
        // the output stream is closed here.
        jrExportList.deleteJRFiles();
        exporter.deleteTempLogoFile();
        output.close();

        if (chartSVG != null) {
            chartSVG = null;
        }
        super.onComplete();
    }

    /**
     * Maps each parameter name "Prop-<localized key>" to " : <localized value>"; filled by
     * setTitle and never cleared, so it holds entries from every batch.
     */
    private Map<String, String> prms = new HashMap<>();

    /**
     * Removes the temp print files on failure; the output stream is not closed here.
     */
    public void onException(Exception e) {
        jrExportList.deleteJRFiles();
    }

    /**
     * Builds the title band from the top down: title text, then one label and value row per
     * property pair, then the chart; the band height grows with each part, starting at 100 plus 30
     * when the logo is shown.
     */
    private void setTitle(
            JasperDesign jasperDesign,
            JRDesignBand title,
            int pageWidth,
            String titleText,
            Properties properties,
            JSONArray extraProperties,
            boolean excludeLogo
    ) throws Exception {
        int height = 100;
        JRDesignTextField titleTextField = (JRDesignTextField) title.getElementByKey("title");

        if (excludeLogo) {
            titleTextField.setY(40);
        } else {
            titleTextField.setY(50);
            height += 30;
        }
        // Centers the title in the printable width, e.g. page width 390 and text width 100 give x
        // = (390 - 60 - 100) / 2 = 115.
        titleTextField.setX((pageWidth - 60 - JRDesignUtil.getWidthForText(titleText, titleTextField.getFontSize())) / 2);
        titleTextField.setWidth(JRDesignUtil.getWidthForText(titleText, 14));

        if (extraProperties != null && extraProperties.length() != 0) {
            int keySize = normalize(extraProperties);
            // Width of the label column, taken from the longest localized key.
            int maxLength = JRDesignUtil.getWidthForLength(keySize, titleTextField.getFont().getFontSize());

            for (int i = 0; i < extraProperties.length(); i++) {
                JSONObject extraProperty = extraProperties.getJSONObject(i);
                Iterator it = extraProperty.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = extraProperty.getString(key);
                    JRDesignStaticText po = JRDesignUtil.getJRDesignStaticText(10, height, pageWidth, 30, null, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
                    po.setText(IAMEncoder.encodeHTML(rb.getString(key)));
                    title.addElement(po);
                    // Space left for the value, e.g. page width 390 and label width 120 give 390 -
                    // 120 - 30 = 240.
                    int allowedsize = pageWidth - maxLength - 30;

                    // Value height is 20 plus 10 per wrapped line at that width, e.g. 3 lines give
                    // 50.
                    int valueHeight = 20 + (10 * JRDesignUtil.splitStrings(rb.getString(value), allowedsize, po.getFontSize()).size());

                    JRDesignTextField vl = JRDesignUtil.getJRDesignTextField(maxLength, height, pageWidth - maxLength - 30, valueHeight, null, null, null, (byte) 1, (byte) 2, true);
                    // The value is bound to a parameter named after the localized key, declared on
                    // the design below; its text is stored in prms for the fill.
                    JRDesignUtil.setText(vl, "$P{Prop-" + rb.getString(key) + "}");

                    JRDesignParameter prompt = new JRDesignParameter();
                    prompt.setName("Prop-" + rb.getString(key));
                    vl.setStretchWithOverflow(false);
                    vl.setStretchType(StretchTypeEnum.NO_STRETCH);
                    vl.setForecolor(Color.BLACK);
                    vl.setMode(ModeEnum.OPAQUE);
                    vl.setVerticalAlignment(VerticalAlignEnum.TOP);
                    vl.setFontSize(po.getFontSize());
                    prompt.setValueClass(String.class);
                    prompt.setForPrompting(false);
                    jasperDesign.addParameter(prompt);
                    title.addElement(vl);
                    prms.put("Prop-" + rb.getString(key), " : " + rb.getString(value));
                    height += valueHeight;
                }
            }
        }

        // With a chart, it is placed 260 points left of the page center and 15 below the last
        // property row, and the band grows by 285; without one it is removed.
        JRDesignImage chart = (JRDesignImage) title.getElementByKey("chart");

        if (chartSVG != null) {
            chart.setX((pageWidth / 2) - 210 - 50);
            chart.setY(height + 15);
            height += 285;
        } else {
            chart.setHeight(0);
            title.removeElement(chart);
        }

        title.setHeight(height);
    }

    /**
     * Places the page number pieces around the center of the printable width, e.g. page width 390
     * gives center 165, label at 125 and number at 175.
     */
    private void setFooter(JRDesignBand footer, int pageWidth) {
        JRDesignTextField pageNumber = (JRDesignTextField) footer.getElementByKey("pageNumber");
        pageNumber.setHeight(20);
        pageNumber.setX(((pageWidth - 60) / 2) + 10);

        JRDesignStaticText pageNumberText = (JRDesignStaticText) footer.getElementByKey("pageNumberText");
        pageNumberText.setX(((pageWidth - 60) / 2) - 40);
        pageNumberText.setHeight(20);

        footer.setHeight(20);
    }

    /**
     * When the logo is excluded, the logo element and the header height are removed. The print
     * expression then shows the header unless EXS_LOGO_IN_ALL_HEADER is "TRUE" or the page is page
     * 1 of the first batch.
     */
    private void setLogo(JRDesignBand pageHeader, boolean excludeLogo) {
        if (excludeLogo) {
            JRDesignImage logo = (JRDesignImage) pageHeader.getElementByKey("logo");
            logo.setHeight(0);
            pageHeader.removeElement(logo);
            pageHeader.setHeight(0);
        }

        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(Boolean.class);
        jrDesignExpression.setText("new Boolean(($P{EXS_LOGO_IN_ALL_HEADER}).equals(" + "\"TRUE\"" + ")||" +
                "(($V{PAGE_NUMBER}).equals(1)&&($P{IS_FIRST_BATCH}).equals(" + "\"TRUE\"" + "))?Boolean.FALSE:Boolean.TRUE)");
        pageHeader.setPrintWhenExpression(jrDesignExpression);
    }

}
