/*
 * Builds JasperReports designs for tabular report exports. calculateWidth walks the result rows
 * and turns each attribute value into a display string: dates, account expiry, flags and
 * multi-valued lists. It writes that string back into the row's JSON under the attribute id and
 * derives a pixel width per id. fillBand then adds, for each attribute, a header label and a
 * detail text field sized from those widths, and sets the page width to fit; the detail fields
 * read the same id keys that calculateWidth writes into each row. The remaining methods build
 * elements and fonts, choosing the PDF font and encoding by language.
 */
package com.calvodex.adssp.server.reports.export;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.json.JSONObject;

public class JRDesignUtil
{
	private static final Logger LOGGER = Logger.getLogger(JRDesignUtil.class.getName());
	/**
	 * Total width in pixels shared out among the columns. fillBand divides it evenly when no width
	 * table is given.
	 */
	public static final int COLUM_WIDTH = 535;
	/**
	 * Font size used for both header and detail fonts in fillBand and fillNoDataBand.
	 */
	public static final int NORMAL_SIZE = 9;

	/**
	 * Returns a map from attribute id (Integer) to column width. As a side effect, it rewrites
	 * every row in results with the formatted string for each attribute, stored under the id's
	 * string key. Any exception is logged and the map is returned as filled so far.
	 */
	public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType,HttpServletRequest request)
	{
		Hashtable columnWidths = new Hashtable();
		try
		{
			// Floor width per column: 535 divided by the attribute count, but never under 150. For
			// example, 3 attributes give 178 and 5 give 150. Every column ends at least this wide.
			int width = COLUM_WIDTH / attributeList.size() < 150 ? 150 : COLUM_WIDTH / attributeList.size();
			ADSSPResourceBundle rb = null;
			JSONObject customDateFormatMap = new JSONObject();
			HttpSession session = request != null ? request.getSession() : null;
			// Without a session, the date format is looked up for login id 1 with a null locale.
			Long loginId = (session != null) ? (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID") : null;
			Locale locale = (session != null) ? (Locale) session.getAttribute("USER_LOCALE") : null;

			if (loginId == null)
			{
				loginId = 1l;
			}
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(loginId, locale);
			Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
			if(request != null)
			{
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			}
			else
			{
				rb = ResourceBundleMgr.getInstance().getBundle();
			}
			// Pass one records, for each attribute id, the widest text seen across all rows.
			for (int i = 0; i < results.size(); i++)
			{
				int strLength = 0;
				JSONObject p = (JSONObject) results.get(i);
				for (int j = 0; j < attributeList.size(); j++)
				{
					Object val = null;
					Properties attributeProp = (Properties) attributeList.get(j);
					String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
					String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
					String displayName = "";

					// csvde exports label columns with the LDAP name. Other types use the display
					// name, which is later looked up in the bundle.
					if (reportType.toLowerCase().equals("csvde"))
					{
						displayName = ldapName;
					}
					else
					{
						displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					}
					// The attribute id is 0 when absent. String ids are parsed and written back as
					// Integer, so the second pass and fillBand can cast them directly.
					Integer fname = new Integer(0);
					if (attributeProp.get("ATTRIB_ID") != null)
					{
						if (attributeProp.get("ATTRIB_ID") instanceof String)
						{
							fname =Integer.parseInt((String) attributeProp.get("ATTRIB_ID"));
							attributeProp.replace( "ATTRIB_ID", fname );
						}
						else
							{
								fname = (Integer) attributeProp.get("ATTRIB_ID");
							}
					}
					// Id 1037 gets no formatting and no width, and in fillBand no column.
					if (fname.equals(new Integer(1037)))
					{
						continue;
					}
					else if (fname.intValue() == 1040 || fname.intValue() == 1039 || fname.intValue() == 1029 || fname.intValue() == 1035 || fname.intValue() == 1030 || fname.intValue() == 1033 || fname.intValue() == 1044 || fname.intValue() == 2008 || fname.intValue() == 2009||
						fname.intValue() == 3011 || fname.intValue() == 3012 || fname.intValue() == 3019 || fname.intValue() == 5039 || fname.intValue() == 5040 || fname.intValue() == 6023 || fname.intValue() == 6024 || fname.intValue() == 8005 || fname.intValue() == 8006 ||
						fname.intValue() == 1022 ||fname.intValue() == 9054 || fname.intValue() == 9056 || fname.intValue() == 9057 || fname.intValue() == 1169) // values stored as file time
					{
						// "0", or a missing value, is kept as the number 0 rather than formatted
						// as a date.
						String value = p.optString(columnName, "0");
						if(!(value.equals("0")))
						{
							val = TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime(Long.parseLong(value)),customDateFormatMap,rb);
						}
						else
						{
							val = 0;
						}
					}
					else if (fname.intValue() == 1150) // value stored as system time
					{
						String value = p.optString(columnName, "0");
						if(!(value.equals("0")))
						{
							// Unlike the branch above, the value goes to the formatter without
							// file-time conversion.
							val = TimeZoneUtil.getTimeInCustomFormat(Long.parseLong(value),customDateFormatMap,rb);
						}
						else
						{
							val = 0;
						}
					}
					else if (fname.intValue() == 1031 || ldapName.equals("accountExpires")) // account expiry
					{
						String value = p.optString(columnName, "0");
						// Numeric values under the bound are file times; they are converted to
						// system time and formatted. "0" shows the localized never-expires text.
						// Anything else, non-numeric or too large, is shown as stored.
						if (!value.equals("0") && value.matches("[0-9]+") && Long.parseLong(value) < 5223372036854775807L)
						{
							val = TimeZoneUtil.getTimeInCustomFormat(CommonUtil.getSystemTimeFromFileTime(Long.parseLong(value)),customDateFormatMap,rb);
						}
						else if (value.equals("0"))
						{
							val = rb.getString("adssp.reports.adreport.status.never_expires");
						}
						else
						{
							val = value;
						}
					}
					else if ( ("DATETIME" .equals((String)customAttribDataTypeMap.get(ldapName.toLowerCase())))&& fname.intValue() != 1151 && fname.intValue() != 1152)
					{	
						String value = "";
						if(p.has(columnName))
						{
							value = p.optString(columnName, "");
						}
						else if(p.has(String.valueOf(fname)))
						{
							value = p.optString(String.valueOf(fname), "");
						}
						if(!"".equals(value))
						{
							if(value.matches("[0-9]+"))
							{
								val = ReportAttributeHandler.getCustomAttribDate(ldapName, value,request, rb);
							}
							else
							{
								val = value;
							}
						}
						else
						{
							val = 0;
						}
					}
					else if(fname.equals(new Integer(3906)))
					{
						val = p.optString(columnName);
						val = val.equals("true") ? rb.getString("adssp.configuration.mfa.computer.text.mfa_enforced") : rb.getString("adssp.configuration.mfa.computer.text.mfa_exempted_display");
					}
					else
					{  
						// Default case: a value found under the column name or the id key is
						// passed through rb.getString. Otherwise, when multi-valued data is
						// supplied, the list for this id under the row's OBJECT_GUID is joined
						// with ", ", or shown as "-" when there is none.
						if(p.has(columnName))
						{
							val = rb.getString(p.optString(columnName, null));
						}
						else if(p.optString(String.valueOf(fname), null) != null)
						{
							val = rb.getString(p.optString(String.valueOf(fname), null));
						}
						else if (!multipleValuesSids.isEmpty())
						{
							String objectId = (String) p.optString("OBJECT_GUID");
							Hashtable h = (Hashtable) multipleValuesSids.get(objectId);
							ArrayList list = (ArrayList) h.get(fname);
							StringBuffer sb = new StringBuffer();
							if (list != null)
							{
								for (int k = 0; (list != null && k < list.size()); k++)
								{
									if (sb.length() != 0)
									{
										sb.append(", ");
									}
									sb.append(list.get(k));
								}
							}
							else
							{
								sb.append("-");
							}
							val = sb.toString();
						}
						else
						{
							LOGGER.log(Level.INFO, "No Data's Found");
						}
					}
					// A value that was never found becomes "-", which csvde exports then turn into
					// an empty cell.
					if (val == null)
					{
						val = "-";
					}
					String str = val.toString();
					if (reportType.toLowerCase().equals("csvde") && str.equals("-"))
					{
						str = "";
					}
					// HTML reports pass the text through ClientUtil.getSplitString with 30, except
					// for id 2034. The width below is measured on the result.
					if (reportType.toLowerCase().indexOf("html") != -1 && fname.intValue() != 2034)
					{
						str = ClientUtil.getSplitString(str, 30);
					}
					// Writes the display string back into the row under the id, the key that the
					// detail field $F{id} in fillBand reads.
					p.put(String.valueOf(fname), str);
					strLength = str.length();
					if (rb.getString(displayName).length() > strLength)
					{
						strLength = rb.getString(displayName).length();
					}

					// Five pixels per character of the longer of the value and its localized
					// label. For example, a 13-character value under a 4-character label gives 65.
					int length = strLength * 5;

					// Keeps the maximum over all rows for this id.
					Integer len = (Integer) columnWidths.get(fname);

					if (len != null)
					{
						if (length > len.intValue())
						{
							columnWidths.put(fname, new Integer(length));
						}
					}
					else
					{
						columnWidths.put(fname, new Integer(length));
					}
				}

			}

			// Pass two clamps each width. A width at or below the floor is raised to the floor,
			// one above 400 is cut to 400, and widths in between stay. With the floor at 150: 65
			// becomes 150, 220 stays and 500 becomes 400.
			ArrayList lengthyList = new ArrayList();
			for (int i = 0; i < attributeList.size(); i++)
			{
				Properties attributeProp = (Properties) attributeList.get(i);
				Integer columnName = new Integer(0);
				if (attributeProp.get("ATTRIB_ID") != null)
				{
					columnName = (Integer) attributeProp.get("ATTRIB_ID");
				}
				if (columnName.equals(new Integer(1037)))
				{
					continue;
				}
				// Requires that the first pass recorded a width for this id and left the id as an
				// Integer.
				int w = ((Integer) columnWidths.get(columnName)).intValue();
				if (w > width)
				{
					if (w > 400)
					{
						columnWidths.put(columnName, new Integer(400));
					}
					lengthyList.add(columnName);
				}
				else if (w <= width)
				{
					columnWidths.put(columnName, new Integer(width));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in calculateWidth :: "  + e.getMessage(), e);
		}
		return columnWidths;
	}

	/**
	 * Lays out columns at an even width, using the server bundle and locale.
	 */
	public static void fillBand(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType)
	{
		fillBand(null, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType);
	}

	/**
	 * Lays out columns with per-id widths, using the server bundle and locale.
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType)
	{
		fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, null);
	}

	/**
	 * Adds one header label and one detail text field per attribute, left to right from x = 0, and
	 * registers a String field named by each attribute id. Exceptions are logged and leave the
	 * design partly filled.
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType,HttpServletRequest request)
	{
		int leftMargin = 30;
		int rightMargin = 30;
		int x = 0;
		// This default width has no floor. Once a column takes a width from columnWidths, later
		// columns without an entry keep that width rather than this one.
		int width = COLUM_WIDTH / attributeList.size();
		try
		{
			columnHeaderBand.setHeight(35);
			detailBand.setHeight(30);
			String pdfFontName = "Helvetica";
			String pdfFontEncoding = "Cp1254";
			ADSSPResourceBundle rb = null;
			Locale locale = null;
			if(request != null)
			{
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				locale = ResourceBundleMgr.getInstance().getClientLocale(request);
			}
			else
			{
				rb = ResourceBundleMgr.getInstance().getBundle();
				locale = ResourceBundleMgr.getInstance().getServerLocale();
			}

			// The PDF font and encoding follow the request's client locale, or the server locale
			// when there is no request. Japanese, Korean and Polish each get their own font or
			// encoding. Arabic, Hebrew, Chinese and Russian share MSung-Light; every other
			// language uses Helvetica with Cp1254.
			String userLang = locale.getLanguage();
			if ("ja".equals(userLang))
			{
				pdfFontName = "KozMinPro-Regular";
				pdfFontEncoding = "UniJIS-UCS2-H";
			}
			else if ("ko".equals(userLang))
			{
				pdfFontName = "HYSMyeongJo-Medium";
				pdfFontEncoding = "UniKS-UCS2-H";
			}
			else if ("pl".equals(userLang))
			{
				pdfFontName = "Helvetica";
				pdfFontEncoding = "Cp1250";
			}
			else if ("ar".equals(userLang) || "iw".equals(userLang) || "zh".equals(userLang) || "ru".equals(userLang))
			{
				pdfFontName = "MSung-Light";
				pdfFontEncoding = "UniCNS-UCS2-H";
			}

			// Header labels use the bold variant; detail fields use the regular one.
			JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal", "Verdana", NORMAL_SIZE, true, false, pdfFontName, pdfFontEncoding);
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", NORMAL_SIZE, false, false, pdfFontName, pdfFontEncoding);
			for (int i = 0; i < attributeList.size(); i++)
			{
				Properties attributeProp = (Properties) attributeList.get(i);
				String displayName = "";
				if (reportType.toLowerCase().equals("csvde"))
				{
					displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
				}
				else
				{
					displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
				}
				Integer columnId = new Integer(0);
				if (attributeProp.get("ATTRIB_ID") != null)
				{
					columnId = (Integer) attributeProp.get("ATTRIB_ID");
				}
				if (columnId.equals(new Integer(1037)))
				{
					continue;
				}
				if (columnWidths != null && columnWidths.get(columnId) != null)
				{
					width = (((Integer) columnWidths.get(columnId)).intValue());
				}
				JRDesignField field = new JRDesignField();
				field.setName(columnId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);
				// Header cell at the running x, 35 high to match the header band.
				JRDesignStaticText txt = JRDesignUtil.getJRDesignStaticText(x, 0, width, 35, columnFont, new Color(255, 255, 255), new Color(0, 0, 0),(byte)1,(byte)2);
				txt.setMode((byte) 1);
				txt.setStretchType((byte) 1);
				txt.setPositionType((byte) 2);
				txt.setKey(columnId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);

				// The same box instance is set on both the header label and the detail field, so
				// both get these borders and padding.
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte) 5);
				box.setTopBorderColor(new Color(155, 166, 109));
				box.setBottomBorder((byte) 1);
				box.setBottomBorderColor(new Color(155, 166, 109));
				box.setLeftPadding(1);

				txt.setBox(box);
				txt.setBackcolor(new Color(239, 239, 231));
				txt.setForecolor(Color.BLACK);
				// Header text is the localized label. For csvde, that means the LDAP name looked
				// up as a bundle key.
				txt.setText(rb.getString(displayName));
				// For xls and csv outputs, the header band prints only on page 1, so the headers
				// appear once rather than on every page. The same expression is set again for each
				// column.
				if ((reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1))
				{
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					columnHeaderBand.setPrintWhenExpression(express);
				}
				columnHeaderBand.addElement(txt);
				JRDesignTextField txtField = JRDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0),(byte)1,(byte)2);
				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				// Binds the detail cell to the field named by the attribute id, the key that
				// calculateWidth writes each formatted value under.
				exp.setText("$F{" + columnId + "}");
				txtField.setBox(box);
				txtField.setExpression(exp);
				detailBand.setSplitAllowed(false);
				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				detailBand.addElement(txtField);
				// xls columns sit edge to edge; other types leave a 2-pixel gap after each column.
				if (reportType.toLowerCase().indexOf("xls") != -1)
				{
					x = x + width + 0;
				}
				else
				{
					x = x + width + 2;
				}
			}
			// Page width is the columns' total span, plus 30 on each side, plus 40; a single
			// column adds its width again. For example, two PDF columns of 150 give x = 304 and a
			// page of 404. One column of 200 gives 202 + 60 + 240 = 502.
			int designMoreWidth = 40;
			if (attributeList.size() == 1)
			{
				designMoreWidth = designMoreWidth + width;
			}
			jasperDesign.setPageWidth(x + leftMargin + rightMargin + designMoreWidth);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in fillBand :: "  + e.getMessage(), e);
		}
	}

	/**
	 * Same as the ten-argument builder, with stretching on.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign)
	{
		return getJRDesignTextField(x, y, width, height, font, backColor, foreColor, hAlign, vAlign, true);
	}

	/**
	 * Builds a header-style static text at the given box. A null font or colour, or a negative
	 * alignment, leaves that setting at its default.
	 */
	public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign)
	{
		JRDesignStaticText stxt = new JRDesignStaticText();
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(height);
		stxt.setMode((byte) 1);
		stxt.setPositionType((byte) 2);

		if (font != null)
		{
			stxt.setFont(font);
		}
		if (hAlign >= 0)
		{
			stxt.setTextAlignment(hAlign);
		}
		if (vAlign >= 0)
		{
			stxt.setVerticalAlignment(vAlign);
		}
		if (backColor != null)
		{
			stxt.setBackcolor(backColor);
		}
		if (foreColor != null)
		{
			stxt.setForecolor(foreColor);
		}
		return stxt;
	}

	/**
	 * Builds a detail text field that is blank on null and grows with overflowing text; isStrech
	 * also sets the stretch type. Null or negative arguments are skipped, as in
	 * getJRDesignStaticText.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign, boolean isStrech)
	{
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(height);
		textField.setMode((byte) 1);
		textField.setStretchWithOverflow(true);
		if (isStrech)
		{
			textField.setStretchType((byte) 1);
		}
		textField.setPositionType((byte) 2);

		if (font != null)
		{
			textField.setFont(font);
		}
		if (hAlign >= 0)
		{
			textField.setTextAlignment(hAlign);
		}
		if (vAlign >= 0)
		{
			textField.setVerticalAlignment(vAlign);
		}
		if (backColor != null)
		{
			textField.setBackcolor(backColor);
		}
		if (foreColor != null)
		{
			textField.setForecolor(foreColor);
		}
		return textField;
	}

	/**
	 * Builds a non-embedded report font. pdfFontName and pdfFontEncoding decide how PDF export
	 * renders it.
	 */
	public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault, String pdfFontName, String pdfFontEncoding)
	{
		JRDesignReportFont font = new JRDesignReportFont();
		font.setName(name);
		font.setDefault(isDefault);
		font.setFontName(fontName);
		font.setSize(size);
		font.setBold(bold);
		font.setPdfFontName(pdfFontName);
		font.setPdfEncoding(pdfFontEncoding);
		font.setPdfEmbedded(false);
		return font;
	}

	/**
	 * Uses the same language-to-font mapping as fillBand. The font is embedded in the PDF only for
	 * web exports. Errors are logged, and the font is returned with whatever was set before the
	 * error.
	 */
	public static JRFont getPDFExporterFont(Locale locale, boolean webExport)
	{
		JRFont font = new JRDesignReportFont();
		try
		{
			String pdfEncoding = "CP1254";
			String pdfFont = "Helvetica";
			String lang = locale.getLanguage();
			if ("ja".equals(lang))
			{
				pdfFont = "KozMinPro-Regular";
				pdfEncoding = "UniJIS-UCS2-H";
			}
			else if ("ko".equals(lang))
			{
				pdfFont = "HYSMyeongJo-Medium";
				pdfEncoding = "UniKS-UCS2-H";
			}
			else if ("pl".equals(lang))
			{
				pdfFont = "Helvetica";
				pdfEncoding = "Cp1250";
			}
			else if ("ar".equals(lang) || "iw".equals(lang) || "zh".equals(lang) || "ru".equals(lang))
			{
				pdfFont = "MSung-Light";
				pdfEncoding = "UniCNS-UCS2-H";
			}
			font.setPdfEncoding(pdfEncoding);
			font.setPdfFontName(pdfFont);
			if (webExport)
			{
				font.setPdfEmbedded(true);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in getPDFExporterFont :: "  + e.getMessage(), e);
		}
		return font;
	}

	/**
	 * Fills the detail band with a single fixed "No Data Found" label at x 50, 200 wide, styled
	 * like a column header.
	 */
	public static void fillNoDataBand(JasperDesign jasperDesign, JRDesignBand detailBand, String reportType)
	{
		try
		{
			detailBand.setHeight(40);
			String pdfFontName = "Helvetica";
			String pdfFontEncoding = "Cp1254";

			Locale locale = null;
			// Always uses the server locale. The mapping here has no Japanese or Chinese case, so
			// those languages keep Helvetica with Cp1254.
			locale = ResourceBundleMgr.getInstance().getServerLocale();

			String userLang = locale.getLanguage();
			if ("ko".equals(userLang))
			{
				pdfFontName = "HYSMyeongJo-Medium";
				pdfFontEncoding = "UniKS-UCS2-H";
			}
			else if ("pl".equals(userLang))
			{
				pdfFontName = "Helvetica";
				pdfFontEncoding = "Cp1250";
			}
			else if ("ar".equals(userLang) || "iw".equals(userLang) || "ru".equals(userLang))
			{
				pdfFontName = "MSung-Light";
				pdfFontEncoding = "UniCNS-UCS2-H";
			}

			JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal", "Verdana", NORMAL_SIZE, true, false, pdfFontName, pdfFontEncoding);
			JRDesignStaticText txt = JRDesignUtil.getJRDesignStaticText(50, 0, 200, 35, columnFont, new Color(255, 255, 255), new Color(0, 0, 0),(byte)1,(byte)2);
			txt.setMode((byte) 1);
			txt.setStretchType((byte) 1);
			txt.setPositionType((byte) 2);
			txt.setKey("NoData");
			txt.setPrintRepeatedValues(true);
			txt.setRemoveLineWhenBlank(false);
			txt.setPrintInFirstWholeBand(false);
			txt.setPrintWhenDetailOverflows(false);

			JRBaseBox box = new JRBaseBox();
			box.setTopBorder((byte) 5);
			box.setTopBorderColor(new Color(155, 166, 109));
			box.setBottomBorder((byte) 1);
			box.setBottomBorderColor(new Color(155, 166, 109));
			box.setLeftPadding(1);
			detailBand.setSplitAllowed(false);

			txt.setBox(box);
			txt.setBackcolor(new Color(239, 239, 231));
			txt.setForecolor(Color.BLACK);
			txt.setText("No Data Found");
			detailBand.addElement(txt);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in fillNoDataBand :: "  + e.getMessage(), e);
		}
	}
}
