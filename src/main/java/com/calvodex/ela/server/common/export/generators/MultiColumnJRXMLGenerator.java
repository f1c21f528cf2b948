/*
 * Builds and compiles a JasperReports design with one column per exportable entry of a JSON column
 * list, starting from a bundled template. The compiled file's path is cached per table identifier.
 * generateJRXML returns the cached path while that file still exists. Otherwise it widens the
 * page, adds a field plus header and detail text fields for each column, compiles to a new
 * timestamped .jasper file and caches that path. Both removal methods drop the cache entry, but
 * only the String variant also deletes the file.
 */
package com.calvodex.ela.server.common.export.generators;

import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;

import java.io.File;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiColumnJRXMLGenerator
{
	
	/**
	 * Page width is set to the int maximum so any number of columns fits on one row. The usable
	 * column width is this value minus PAGE_MARGIN, which is 2147483607.
	 */
	public static final int	DYNAMIC_PAGE_WIDTH	= Integer.MAX_VALUE;
	public static final int	PAGE_MARGIN			= 40;
	
	/**
	 * Maps a table's unique id to the path of its compiled report file.
	 */
	private static final Cache < String, String > DYNAMIC_JRXML_CONTAINER = new Cache < >();
	private static final String DEFAULT_EXPORTER			= "/reports/TableDynamicTemplate.jxml";
	private static final String	EXPORT_FOLDER_PATH				= System.getProperty("server.home") + File.separator + "server" + File.separator + "reports" + File.separator + "jasper_files" + File.separator;
	public static final String	EXPORT_FOLDER_TEMP_PATH			= System.getProperty("server.home") + File.separator + "server" + File.separator + "reports" + File.separator + "jasper_files" + File.separator + "temp" + File.separator;
	
	public static String generateJRXML(TableUniqueIdentifier identifier, String reportName, JSONArray columns) throws JRException
	{
		// A cached path is reused only if its file still exists. Otherwise the design is rebuilt
		// and the entry is overwritten.
		if (DYNAMIC_JRXML_CONTAINER.get(identifier.getUniqueId()) != null)
		{
			String fileName = DYNAMIC_JRXML_CONTAINER.get(identifier.getUniqueId());
			
			if (new File(fileName).exists())
			{
				return fileName;
			}
		}
		
		// The millisecond suffix gives each compile its own file name; a report named Users
		// becomes jasper_files/Users followed by the current millis and .jasper.
		String destFile = new StringBuilder(EXPORT_FOLDER_PATH).append(reportName).append(System.currentTimeMillis()).append(".jasper").toString();
		
		InputStream stream = TableExportUtil.class.getResourceAsStream(DEFAULT_EXPORTER);
		JasperDesign design = JRXmlLoader.load(stream);
		design.setPageWidth(DYNAMIC_PAGE_WIDTH);
		design.setColumnWidth(DYNAMIC_PAGE_WIDTH - PAGE_MARGIN);
		setColumnTextFields(design, columns);
		
		
		
		// Creates the target folder first so compileReportToFile can write into it.
		new File(EXPORT_FOLDER_PATH).mkdirs();
		JasperCompileManager.compileReportToFile(design, destFile);
		
		DYNAMIC_JRXML_CONTAINER.put(identifier.getUniqueId(), destFile);
		
		return destFile;
	}
	
	/**
	 * Removes only the cache entry and leaves the compiled file on disk, unlike the String
	 * overload.
	 */
	public static void removeJRXMLCache(TableUniqueIdentifier identifier)
	{
		DYNAMIC_JRXML_CONTAINER.remove(identifier.getUniqueId());
	}
	
	public static void removeJRXMLCache(String identifier)
	{
		String cache = DYNAMIC_JRXML_CONTAINER.get(identifier);
		
		if (cache == null)
		{
			return;
		}
		
		File fileToBeRemoved = new File(cache);
		if (fileToBeRemoved.exists())
		{
			fileToBeRemoved.delete();
		}
		
		DYNAMIC_JRXML_CONTAINER.remove(identifier);
	}
	
	private static void setColumnTextFields(JasperDesign design, JSONArray columns)
	{
		JRDesignBand columnHeaderBand = (JRDesignBand) design.getColumnHeader();
		JRDesignBand detailBand = (JRDesignBand) design.getDetailSection().getBands()[0];
		int length = columns.length();
		int pageWidth = design.getColumnWidth();
		// The width is divided by all columns, exportable or not; with 3 columns, 2147483607 / 3 =
		// 715827869 each. x positions use the same index i, so a skipped column leaves an empty
		// slot, and index times width stays below the column width without int overflow.
		int eachColmWidth = pageWidth / length;

		for (int i = 0; i < length; i++)
		{
			JSONObject obj = columns.optJSONObject(i);
			
			if (obj != null && obj.optBoolean("IS_EXPORTABLE", false))
			{
				// A JRException on one column, for example a field that cannot be added to the
				// design, is printed and that column is skipped while the rest continue.
				try
				{
					String columnName = obj.optString("DISPLAY_NAME", null);
					// The field name joins table and column name with an underscore. The detail
					// cell references the same name, so the data source must supply values under
					// it.
					String columnFieldName = obj.optString("COLUMN_TABLENAME", null) + "_" + obj.optString("COLUMNNAME", null);
					// for creating new columns
					JRDesignField columnField = new JRDesignField();
					columnField.setName(columnFieldName);
					columnField.setValueClassName(String.class.getCanonicalName());
					design.addField(columnField);
					
					// TextField
					columnHeaderBand.addElement(getTextField(columnName, false, i, eachColmWidth));
					detailBand.addElement(getTextField(columnFieldName, true, i, eachColmWidth));
				}
				catch (JRException exp)
				{
					exp.printStackTrace();
				}
			}
		}

	}
	
	private static JRDesignTextField getTextField(String text, boolean isField, int index, int columnWidth)
	{
		JRDesignTextField textField = new JRDesignTextField();
		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClassName(String.class.getCanonicalName());
		// Detail cells read the field with $F{name}. Header cells hold the display name as a
		// quoted string literal.
		expression.setText(isField ? "$F{" + text + "}" : "\"" + escapeLiteral(text) + "\"");

		textField.setExpression(expression);
		textField.setX(index * columnWidth);
		textField.setY(-5);
		textField.setWidth(columnWidth);
		textField.setHeight(15);
		textField.setPrintWhenDetailOverflows(true);
		textField.setStretchWithOverflow(true);
		textField.setHorizontalAlignment(HorizontalAlignEnum.JUSTIFIED);
		textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
		
		return textField;
	}

	// Escapes text so it stays a plain string literal inside the compiled report expression
	private static String escapeLiteral(String text)
	{
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again: a"b\ becomes a\"b\\.
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
