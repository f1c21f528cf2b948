/*
 * Helpers for finished exports: mailing a stored export as an attachment, turning JSON-encoded
 * cell values into readable text joined by a $line_sep$ marker, mapping email addresses to display
 * names, reading stored export parameters and building zip entry settings. The instance
 * sendExportReport maps a request's MAIL_INFO fields to mail properties and delegates to the
 * static overload. That overload loads the export's history record through the export adapter,
 * builds recipients, subject, body and attachment, and hands them to IDMMailHandler.
 */
package com.calvodex.idmf.fw.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.idmf.fw.mail.IDMMailHandler;
import com.calvodex.idmf.fw.mail.IDMMailerInfo;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class contains reusable functions for exporting files.</p>
 */
public class IDMExportUtil {

	private static Logger logger = Logger.getLogger("IDMExportUtil");

	/**
	 * <p>Sends the exported report to the provided user email addresses.</p>
	 *
	 * @param request <code>JSONObject</code> having email sending information
	 * @return <code>JSONObject</code> having operation status
	 */
	public JSONObject sendExportReport(JSONObject request) {
		// Stays empty when an exception is caught; on a mail failure it is replaced by the request
		// object itself, with an errors array added.
		JSONObject resp = new JSONObject();
		JSONArray errors = new JSONArray();
		try {


			ADSResourceBundle rb = I18N.getInstance().getBundle();

			// getLong and getJSONObject throw when a key is missing; the catch below logs this and
			// returns the empty response.
			Long exportID = request.getLong("EXPORT_ID");
			JSONObject mailInfo = request.getJSONObject("MAIL_INFO");

			JSONObject mailProps = new JSONObject();
			mailProps.put("SUBJECT", mailInfo.optString("MAIL_SUBJECT"));
			mailProps.put("MESSAGE", mailInfo.optString("MAIL_CONTENT"));
			mailProps.put("PRIORITY", mailInfo.optString("MAIL_PRIORITY", "Medium"));
			mailProps.put("EMAIL_IDS", mailInfo.optString("MAIL_TO_ADDRESSES"));
			// Every key is put, even as an empty string, so the static overload's default subject
			// and body never apply to calls from here; only an empty EMAIL_IDS falls back, because
			// that check tests length.
			JSONObject result = IDMExportUtil.sendExportReport(exportID, mailProps);

			if (result.has("error")) {
				JSONArray errorsTmp = new JSONArray();
				errorsTmp.put(JSONAPIUtil.getBaseErrorObject("idmf.reports.export.send_mail.failed_msg"));
				request.put("errors", errorsTmp);
				resp = request;
			}
			if (result.has("remarks")) {
				resp.put("remarks", result.get("remarks"));
			}



		}
		catch (Exception e) {
			IDMExportUtil.logger.log(Level.SEVERE, "Error while sending Export Report");
		}

		return resp;

	}


	/**
	 * <p>This function is used to send export report stored in server to the provided mail ids.</p>
	 *
	 * @param exportID <code>Long</code> The export id ( unique identifier for the exported report).
	 * @param mailProps <code>JSONObject</code> A JSONObject that will contain the required information such as mail subject, receiver's email ID etc.
	 * @return <code>JSONObject</code> JSONObject having report name in case of success else JSONObject containing error details.
	 */

	public static JSONObject sendExportReport(Long exportID, JSONObject mailProps) {

		// Holds remarks on success and error on a failed send; an exception leaves it with neither
		// key.
		JSONObject resp = new JSONObject();

		try {
			boolean result = false;
			ADSResourceBundle rb = I18N.getInstance().getBundle();

			IDMMailerInfo mailInfo = new IDMMailerInfo();
			ExportAdapter exportAdapter =ObjectFactory.getInstance().getExportAdapter();
			JSONObject exportInfo=exportAdapter.getHistory(exportID);
			String fromAddress = IDMMailHandler.getFromAddress();
			mailInfo.setFromAddress(fromAddress);

			List<String> toEmailAddress = new ArrayList<>(Arrays.asList((mailProps.optString("EMAIL_IDS").length() > 0 ? mailProps.getString("EMAIL_IDS") : IDMMailHandler.getCurrentUserEmail()).split(",")));
			mailInfo.setToAddresses(toEmailAddress);

			String reportDisplayName = exportInfo.getString("EXPORT_NAME");

			// optString uses the default subject only when the key is absent, not when it holds an
			// empty string.
			String subject = mailProps.optString("SUBJECT", MessageFormat.format(rb.getString("idmf.reports.export.send_mail.default_subject"), reportDisplayName));

			mailInfo.setSubject(subject);

			String messageContent = mailProps.has("MESSAGE") ? mailProps.getString("MESSAGE") : IDMMailHandler.getEmailBodyHTML();

			mailInfo.setEmailBodyHTML(messageContent);

			String priority = mailProps.optString("PRIORITY", "Medium");
			mailInfo.setMailPriority(priority);

			String fileFormat = exportInfo.optString("EXPORT_TYPE");

			// For an EXPORT_TYPE of pdf this gives application/pdf; an empty type gives
			// application/.
			String mimeType = "application/" + fileFormat;

			String uniqueFileName = exportAdapter.getFileName(exportID,false);

			// The extension keeps its dot; a stored name without a dot makes substring(-1) throw,
			// which the catch logs.
			String extension = uniqueFileName.substring(uniqueFileName.lastIndexOf("."));

			String readableFileName;
			// For report Users, type csv and a stored file abc.zip the attachment is named
			// Users_csv.zip; otherwise it becomes Users.csv.
			if(".zip".equalsIgnoreCase(extension))
			{
				readableFileName = reportDisplayName + "_" + fileFormat + extension;
			}
			else
			{
				readableFileName = reportDisplayName + "." + fileFormat;
			}


			// Splitting an empty CC_EMAIL_IDS still yields a one-element list holding an empty
			// string.
			List<String> ccEmailAddress = new ArrayList<String>(Arrays.asList((mailProps.optString("CC_EMAIL_IDS")).split(",")));
			mailInfo.setCcAddresses(ccEmailAddress);
			JSONArray fileList = mailProps.optJSONArray("FILE_INFO");
			if (fileList == null) {
				fileList = new JSONArray();
			}
			// The exported report is added after any attachments supplied in FILE_INFO.
			fileList.put(getExportAttachmentFileInfo(uniqueFileName, readableFileName, mimeType));
			mailInfo.setAttachmentFileInfoList(fileList);



			JSONObject additionalAttrib = new JSONObject();
			additionalAttrib.put("REPORT_NAME", reportDisplayName);
			additionalAttrib.put("MAIL_MODULE", "EXPORT_REPORT");
			result = IDMMailHandler.sendMail(mailInfo, additionalAttrib);

			if(result){
				resp.put("remarks",reportDisplayName);
			}else {
				resp.put("error",JSONAPIUtil.getErrorObject(reportDisplayName, "idmf.reports.export.send_mail.failed_msg"));
			}



		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while sending exported report to user : " + e.getMessage(), e);
		}

		return resp;
	}

	/**
	 * Looks each address up as a LOGIN_NAME in IDMFUsers and falls back to the address when there
	 * is no row or the display name is empty. An address whose lookup throws is dropped, so the
	 * result can be shorter than the input and positions may not line up.
	 */
	public static List<String> getDisplayNameForEmail(List<String> emailAddresses){
		List<String> displayNames = new ArrayList<>();
		for(String emailAddress : emailAddresses)
		{
			try {
				Row userDetailsRow =(Row) DBUtil.getRowFromTable("IDMFUsers", "LOGIN_NAME", emailAddress);
				if(userDetailsRow != null)
				{
					String userName = (String) userDetailsRow.get("DISPLAY_NAME");
					displayNames.add((userName != null && userName.length() > 0)?userName:emailAddress);
				}
				else
				{
					displayNames.add(emailAddress);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error occurred while getting display name from email : " +  e.getMessage(), e);
			}
		}
		return displayNames;
	}

	/**
	 * The last array element's detail comes first, followed by the other elements as numbered
	 * lines. For [{"title":"Name","detail":"bad"},{"detail":"Failed"}] the result is
	 * Failed$line_sep$1.Name : bad. An empty string gives "-"; text that is not JSON, and "[]"
	 * (whose index -1 lookup throws), come back unchanged.
	 */
	public static String parseRemarksJSON(String value) throws Exception{
		StringBuilder sb = new StringBuilder("");

		if ("".equals(value))
		{
			return "-";
		}

		try
		{
			JSONArray jsonArr = new JSONArray(value);
			sb.append(jsonArr.getJSONObject(jsonArr.length()-1).getString("detail"));
			for (int i = 0; i < jsonArr.length() - 1; i++)
			{
				JSONObject remarksObj = jsonArr.getJSONObject(i);
				String attribute = "";
				if (remarksObj.has("title"))
				{
					attribute = remarksObj.getString("title");
				}
				else
				{
					// Without a title, the last path segment of source.pointer is used, so
					// /data/attributes/mail gives mail.
					attribute = remarksObj.getJSONObject("source").getString("pointer");
					attribute = attribute.substring( attribute.lastIndexOf("/")+1);
				}
				sb.append("$line_sep$" + (i + 1) + '.' + (attribute.length() > 0 ? attribute : "") + " : " + remarksObj.getString("detail"));
			}
		} catch (JSONException je)
		{
			sb = new StringBuilder (value);
		}

		return sb.toString();
	}

	/**
	 * Emits key - value$line_sep$ per key, in the order the object's keys iterate, so {"a":1}
	 * gives a - 1$line_sep$ with a trailing marker. An empty string or {} gives "-", and text that
	 * is not a JSON object is returned unchanged. The type argument is not read.
	 */
	public static String parseJSONFormat(String value, String type) throws Exception{
		String result = "";

		if ("".equals(value) || "{}".equals(value))
		{
			return "-";
		}

		try
		{
			JSONObject jsonObj = new JSONObject(value);

			Iterator<String> it = jsonObj.keys();
			while(it.hasNext())
			{
				String key = it.next();
				String data = String.valueOf(jsonObj.get(key));
				result += key + " - " + data + "$line_sep$";
			}

		} catch (JSONException je)
		{
			result = value;
		}

		return result;
	}


	/**
	 * Formats each element's timestamp millis in the current user's time zone and date-time
	 * format, each followed by $line_sep$. Elements without a timestamp are skipped, and JSON
	 * errors propagate to the caller because nothing catches them.
	 */
	public static String parseLastLogonTimeList(String value) throws Exception{
		String timeZone = IDMCommonUtil.getCurrentTimeZone();
		String dateTimeFormat = IDMCommonUtil.getCurrentDateTimeFormat();
		StringBuilder sb = new StringBuilder();
		JSONArray logonTimeList = new JSONArray(value);
		for(int i=0;i<logonTimeList.length();i++)
		{
			JSONObject timeObject = logonTimeList.getJSONObject(i);
			if(timeObject.has("timestamp"))
			{
				sb.append(TimeUtil.getMillisAsDateString(timeObject.getLong("timestamp"),dateTimeFormat, timeZone)+ "$line_sep$");
			}
		}
		return sb.toString();
	}
	/**
	 * Elements are formatted with parseJSONFormat and separated by one extra marker; each
	 * formatted element already ends in one. So [{"a":1},{"b":2}] gives a - 1$line_sep$$line_sep$b
	 * - 2$line_sep$. Elements that are not objects appear as their raw text.
	 */
	public static String parseArrayofJSONObjects(String value) throws Exception{
		StringBuilder result = new StringBuilder();

		if ("".equals(value) || "[]".equals(value))
		{
			return "-";
		}


		try
		{
			JSONArray jsonArray = new JSONArray(value);
			for (int i=0; i<jsonArray.length(); i++)
			{
				result.append(parseJSONFormat(String.valueOf(jsonArray.get(i)), null));
				if(i != jsonArray.length()-1)
					result.append("$line_sep$");
			}
		} catch (JSONException je)
		{
			result = new StringBuilder (value);
		}

		return result.toString();
	}

	/**
	 * These three keys describe one mail attachment; if a put fails, the error is logged and the
	 * partly filled object is returned.
	 */
	public static JSONObject getExportAttachmentFileInfo(String uniqueFileName, String readableFileName, String mimeType) {
		JSONObject attachmentInfo = new JSONObject();
		try {
			attachmentInfo.put("UNIQUE_FILE_NAME", uniqueFileName);
			attachmentInfo.put("READABLE_FILE_NAME", readableFileName);
			attachmentInfo.put("MIME_TYPE", mimeType);
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return attachmentInfo;
	}

	/**
	 * Collects every stored KEY/VALUE row for the export id, with each value stored as a string.
	 * An error, including a null VALUE, stops the loop and returns only the pairs read so far.
	 */
	public static JSONObject getExportParams(Long jobId) {
		JSONObject exportParams = new JSONObject();
		try {
			DataObject dO = DBUtil.getDataObject("ADSExportParams", "EXPORT_ID", jobId);
			Iterator it = dO.getRows("ADSExportParams");
			Row row;
			while(it.hasNext())
			{
				row = (Row) it.next();
				String key = (String) row.get("KEY");
				Object value = row.get("VALUE");
				exportParams.put(key,value.toString());
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error while getting export params " + e.getMessage(), e);
		}
		return exportParams;
	}

	public static ZipParameters getZipParams(String reportName,String password,String exportType) throws Exception{
		// Whitespace runs become underscores, and today's date plus the export type are appended,
		// e.g. User Report with csv gives User_Report_<yyyy-MM-dd>.csv.
		String fileName = reportName.replaceAll("\\s+", "_")+ "_"+TimeUtil.getMillisAsDateString(System.currentTimeMillis(), "yyyy-MM-dd")+ "."+exportType;
		ZipParameters zipParams = new ZipParameters();
		zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParams.setCompressionLevel(CompressionLevel.NORMAL);
		zipParams.setFileNameInZip(fileName);
		// The password is only tested for emptiness here; a non-empty one turns on AES-256
		// encryption, otherwise the entry is plain DEFLATE.
		if(!StringUtil.isNullOrEmpty(password))
		{
			zipParams.setEncryptFiles(true);
			zipParams.setEncryptionMethod(EncryptionMethod.AES);
			zipParams.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		}
		return zipParams;
	}
}
