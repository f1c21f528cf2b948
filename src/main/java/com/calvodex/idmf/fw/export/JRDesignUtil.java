/*
 * Builds the JasperReports elements of a table-style PDF and handles the files around it. Column
 * widths are estimated as character count times a fixed width per font size. calculateWidth sizes
 * each column from its translated header and its average cell text. fillBand then places one
 * header cell and one detail text field per column from left to right, and registers a string
 * field, named after the column index, that the detail cell reads. The other helpers build single
 * elements and fonts, cut text into fixed-width pieces, read an image as base64 and render a chart
 * SVG to a JPEG file.
 */
package com.calvodex.idmf.fw.export;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JRDesignUtil {

    private static final Logger LOGGER = Logger.getLogger(PDFExporter.class.getName());
    /**
     * 535 equals the 595 page width minus two margins of 30. calculateWidth spreads it across the
     * columns, and calculateTotalWidth uses it as a floor.
     */
    public static final int DEFAULT_TABLE_HEADER_WIDTH = 535;
    public static final int DEFAULT_PDF_MARGIN = 30;
    public static final int DEFAULT_PDF_WIDTH = 595;
    public static final int DEFAULT_COLUMN_PADDING = 5;

    /**
     * Each column starts from the wider of its translated header and a minimum share of 535, then
     * grows if its average cell text is wider. A null cell adds nothing to the sum but still
     * counts in the average. Both the column list and vals must be non-empty, since each is used
     * as a divisor.
     */
    public static LinkedHashMap<Integer, Integer> calculateWidth(JSONArray exportColumns, int fontSize, ArrayList<String[]> vals) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        LinkedHashMap<Integer, Integer> columnIndexVsWidth = new LinkedHashMap<>();
        // With 3 columns the minimum is 535/3 = 178; with 8 columns it would be 66, so it is
        // raised to 100.
        int minWidthForColumn = DEFAULT_TABLE_HEADER_WIDTH / exportColumns.length();
        minWidthForColumn = minWidthForColumn < 100 ? 100 : minWidthForColumn;
        for(int i=0;i<exportColumns.length();i++) {
            JSONObject exportColumn = exportColumns.getJSONObject(i);
            int predictedColLength = getWidthForText(rb.getString(exportColumn.getString("FIELD_DISPLAY_NAME")), fontSize);
            int avgLength = 0;
            for(String[] val : vals) {
                if(val[i] != null) {
                    avgLength += getWidthForText(val[i],fontSize);
                }
            }
            avgLength = avgLength/vals.size();
            predictedColLength = predictedColLength > minWidthForColumn ? predictedColLength : minWidthForColumn;
            // Growth is (avg - pred) * 150 / avg, which stays below 150 however long the text is.
            // At font 9, a 178-wide column whose cells average 300 becomes 178 + 122*150/300 =
            // 239.
            if(avgLength > predictedColLength) {
                predictedColLength = predictedColLength + (((avgLength-predictedColLength)*150)/avgLength);
            }
            columnIndexVsWidth.put(i,predictedColLength);
        }
        return columnIndexVsWidth;
    }

    public static int getWidthForText(String text,int fontSize) {
        return getWidthForLength(text.length(),fontSize);
    }

    /**
     * Width is length times a per-size character width, truncated: 5.5 at size 9, 10.2 at size 14,
     * and 8.2 at size 10 or any other size. 20 characters at size 9 give 110.
     */
    public static int getWidthForLength(int length,int fontSize) {
        switch (fontSize) {
            case 9 : return (int)(length*5.5);
            case 10 : return (int)(length*8.2);
            case 14 : return (int)(length*10.2);
            default: return (int)(length*8.2);
        }
    }

    /**
     * Cuts the string into pieces of at most maxWidth divided by the character width, without
     * regard to word boundaries. At size 9 a width of 110 allows 20 characters, so a 45-character
     * string gives pieces of 20, 20 and 5. Unlike getWidthForLength, sizes other than 9 and 10 use
     * 10.2. An empty string gives an empty list. maxWidth must allow at least one character, since
     * a step of zero never advances the loop.
     */
    public static ArrayList<String> splitStrings(String string, int maxWidth, int fontSize) {
        ArrayList<String> result = new ArrayList<>();
        int maxcharsperline = 0;
        switch (fontSize) {
            case 9 :
                maxcharsperline = (int) (maxWidth/5.5);
                break;
            case 10 :
                maxcharsperline = (int) (maxWidth/8.2);
                break;
            default:
                maxcharsperline = (int) (maxWidth/10.2);
                break;
        }
        for(int itr=0;itr< string.length();itr+=maxcharsperline){
            result.add(string.substring(itr, Math.min(itr + maxcharsperline,string.length())));
        }
        return result;
    }

    /**
     * Sums all column widths and returns at least 535, so a narrow table still takes the default
     * width.
     */
    public static int calculateTotalWidth(HashMap<Integer, Integer> colIndexVsWidth) {
        int minWidth = DEFAULT_TABLE_HEADER_WIDTH;
        int width = 0;
        for (Map.Entry<Integer, Integer> integerIntegerEntry : colIndexVsWidth.entrySet()) {
            width += integerIntegerEntry.getValue();
        }
        return minWidth > width ? minWidth : width;
    }

    /**
     * With a null font, the cell gets a bold size-14 SansSerif font. Null colours leave the
     * element's own colours in place, and every cell gets the default padding of 5.
     */
    public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte  hAlign, byte vAlign) {
        JRDesignStaticText stxt = new JRDesignStaticText();
        stxt.setX(x);
        stxt.setY(y);
        stxt.setWidth(width);
        stxt.setHeight(height);
        stxt.setMode((byte) 1);
        stxt.setPositionType((byte) 2);
        if(font != null) {
            stxt.setFont(font);
        }
        else {
            stxt.setFont(getJRDesignReportFont("SansSerif_normal", "SansSerif", 14, true, false));
        }
        stxt.setTextAlignment(hAlign);
        stxt.setVerticalAlignment(vAlign);
        if(backColor != null) {
            stxt.setBackcolor(backColor);
        }
        if(foreColor != null) {
            stxt.setForecolor(foreColor);
        }
        stxt.setPadding(DEFAULT_COLUMN_PADDING);
        return stxt;
    }

    /**
     * Unlike the static text helper, this leaves the font unset when it is null. A negative
     * alignment leaves that alignment at the element default. The field prints blank for null
     * values and stretches with overflowing text; isStrech also sets a stretch type.
     */
    public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte  hAlign, byte vAlign,boolean isStrech) {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(x);
        textField.setY(y);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setMode((byte) 1);
        textField.setStretchWithOverflow(true);
        if(isStrech) {
            textField.setStretchType((byte) 1);
        }
        textField.setPositionType((byte) 2);
        if(font != null) {
            textField.setFont(font);
        }
        if(hAlign >= 0) {
            textField.setTextAlignment(hAlign);
        }
        if(vAlign >= 0) {
            textField.setVerticalAlignment(vAlign);
        }
        if(backColor != null) {
            textField.setBackcolor(backColor);
        }
        if(foreColor != null) {
            textField.setForecolor(foreColor);
        }
        textField.setPadding(DEFAULT_COLUMN_PADDING);
        return textField;
    }

    /**
     * The text becomes the body of a String-typed JasperReports expression, so it is evaluated
     * when the report fills rather than printed as given.
     */
    public static void setText(JRDesignTextField textField, String text) {
        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(String.class);
        jrDesignExpression.setText(text);
        textField.setExpression(jrDesignExpression);
    }

    /**
     * Whatever fontName is passed, PDF output uses Helvetica with Cp1252 encoding and no
     * embedding.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault) {
        JRDesignReportFont font = new JRDesignReportFont();
        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setSize(size);
        font.setBold(bold);
        font.setPdfFontName("Helvetica");
        font.setPdfEncoding("Cp1252");
        font.setPdfEmbedded(false);
        return font;
    }

    /**
     * Column i gets a header cell and a detail field at the running x offset, sized from
     * columnIndexVsWidth plus 10, so the map needs an entry for every column. The return value is
     * the sum of those widths, raised to at least 595. For example, three columns of 178 give 3 *
     * 188 = 564, so 595 is returned. Any exception is printed, and the width summed so far is
     * still returned.
     */
    public static int fillBand(LinkedHashMap<Integer, Integer> columnIndexVsWidth, JasperDesign jasperDesign, JRDesignBand headerBand, JRDesignBand detailBand, IDMReportExporter.ExportConfig exporter) {
        int PAGE_WIDTH = DEFAULT_PDF_WIDTH;
        int retVal = 0;
        int x = 0;
        int normalSize = 9;
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            headerBand.setHeight(35);
            detailBand.setHeight(30);
            JRDesignReportFont columnFont = getJRDesignReportFont("SansSerif_normal", "SansSerif", normalSize, true, false);
            JRDesignReportFont normalFont = getJRDesignReportFont("SansSerif_normal", "SansSerif", normalSize, false, false);
            for (int columnItr = 0; columnItr < exporter.exportReportColumns.length(); columnItr++) {
                JSONObject exportColumn = exporter.exportReportColumns.getJSONObject(columnItr);
                int width = columnIndexVsWidth.get(columnItr);
                width +=10;// room for the left and right padding of the cell
                JRDesignField field = new JRDesignField();
                // Naming the field after the column index is what lets the detail expression $F{i}
                // below read the i-th value of each row.
                field.setName(String.valueOf(columnItr));
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                JRDesignStaticText txt = getJRDesignStaticText(x, 0, width, 35, columnFont, new Color(0,0,0), new Color(255,255,255), (byte) 1, (byte) 2);
                txt.setMode((byte) 1);
                txt.setStretchType((byte) 1);
                txt.setPositionType((byte) 2);
                txt.setKey(String.valueOf(columnItr));
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);
                Color grey = new Color(77, 92, 100);
                JRBaseBox headerBox = new JRBaseBox();
                headerBox.setTopBorder((byte) 5);
                headerBox.setTopBorderColor(grey);
                headerBox.setBottomBorder((byte) 5);
                headerBox.setBottomBorderColor(grey);
                headerBox.setLeftBorder((byte) 5);
                headerBox.setLeftBorderColor(grey);
                headerBox.setRightBorder((byte) 5);
                headerBox.setRightBorderColor(grey);
                headerBox.setPadding(0);
                txt.setBox(headerBox);
                txt.setBackcolor(grey);
                txt.setLeftPadding(5);
                txt.setRightPadding(5);
                txt.setForecolor(Color.WHITE);
                txt.setText(rb.getString(exportColumn.getString("FIELD_DISPLAY_NAME")));
                // Row cells get only top and bottom borders, so rows are separated by horizontal
                // lines with no vertical lines between columns, while header cells are boxed on
                // all four sides.
                Color lightgrey = new Color(169, 169, 169);
                JRBaseBox rowBox = new JRBaseBox();
                rowBox.setTopBorder((byte) 5);
                rowBox.setTopBorderColor(lightgrey);
                rowBox.setBottomBorder((byte) 5);
                rowBox.setBottomBorderColor(lightgrey);
                rowBox.setPadding(0);
                headerBand.addElement(txt);
                JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255,255,255), new Color(0,0,0), (byte) 1, (byte) 2,true);
                JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$F{" + columnItr + "}");
                txtField.setBox(rowBox);
                txtField.setExpression(exp);
                // Keeps each detail row whole on one page instead of splitting it across a page
                // break.
                detailBand.setSplitAllowed (false);
                txtField.setPrintWhenDetailOverflows (true);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand (true);
                txtField.setRightPadding(5);
				txtField.setLeftPadding(5);
                detailBand.addElement(txtField);
                retVal += width;
                x = x + width;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PAGE_WIDTH > retVal ? PAGE_WIDTH : retVal;
    }

    /**
     * Returns the file's bytes as a base64 string, or an empty string when the file does not exist
     * or cannot be read.
     */
    public static String getBase64Image(String imagePath){
        String encodeImg = "";
        try {
            File image = new File(imagePath);
            if(image.exists()) {
                InputStream fis = new FileInputStream(image);
                byte[] imgByte = IOUtils.toByteArray(fis);
                byte[] encodedImage = Base64.encodeBase64(imgByte);
                encodeImg = new String(encodedImage);
                DBUtil.safeClose(fis);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return encodeImg;
    }

    /**
     * Renders the SVG to a JPEG named chart_<random UUID>.jpg in export_temp/<jobId> under the
     * handler's base path, creating the directory if needed, and returns the file path. A null SVG
     * or any failure, including a null jobId, returns null.
     */
    public static String exportSVGAsImage(String svg, Long jobId) {
        Transcoder transcoder;
        TranscoderInput transcoderInput;
        FileOutputStream fos = null;
        String result = null;
        if(svg != null) {
            try {
                transcoder = new JPEGTranscoder();
                // Before transcoding, fixed character sequences are replaced or removed and two
                // specific rgba fills are set to none. clip-path attributes that use url(
                // references are renamed, so Batik no longer applies them.
                StringReader svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6","...").replace("rgba(249, 249, 249, .85)","none").replace("rgba(192,192,192,0.0001)","none").replace("clip-path=\"url(","clip-path-dummy=\"url(").replace("clip-path='url(","clip-path-dummy='url(").replace("\u00e2\u0080","")); // NO I18N
                transcoderInput = new TranscoderInput(svgStringReader);
                String basePath = new File(IDMExportHandler.getBasePath()).getPath();
                String fileStoragePath = basePath + File.separator + "export_temp" +File.separator+ jobId.toString(); // NO I18N
                String file= fileStoragePath + File.separator + "chart_" + UUID.randomUUID() + ".jpg"; // NO I18N
                if(!(new File(fileStoragePath)).exists()) {
                    (new File(fileStoragePath)).mkdirs(); // creating the job's directory under export_temp
                }
                if(!(new File(file)).exists()) {
                    (new File(file)).createNewFile();
                }
                fos = new FileOutputStream(file);
                TranscoderOutput transcoderOutput = new TranscoderOutput(fos);
                transcoder.transcode(transcoderInput, transcoderOutput);
                // result is set only after transcode succeeds, so a failure returns null even if
                // an empty file was already created. The output stream is closed in the finally
                // block either way.
                result = file;
                svgStringReader.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                DBUtil.safeClose(fos);
            }
        }
        return result;
    }

}
