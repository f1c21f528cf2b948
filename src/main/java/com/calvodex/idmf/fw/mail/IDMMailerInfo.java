/*
 * Mutable holder for one outgoing message. Callers fill in the sender, recipients, bodies,
 * subject, headers, attachments, priority and compression through setters. They then read the
 * values back one by one, or all together as a JSONObject from getMailConfigProperties. Setters
 * keep the list, map and array references they are given rather than copies, so later changes by
 * the caller show through the getters and the JSON.
 */
package com.calvodex.idmf.fw.mail;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMMailerInfo {

	private static Logger logger = Logger.getLogger(IDMMailerInfo.class.getName());

	private static final String EMAIL_BODY_TEXT = "EMAIL_BODY_TEXT";
	private static final String EMAIL_BODY_HTML = "EMAIL_BODY_HTML";
	private static final String FROM_ADDRESS = "FROM_ADDRESS";
	private static final String TO_ADDRESSES = "TO_ADDRESSES";
	private static final String SUBJECT = "SUBJECT";
	/**
	 * The key actually written is ATTACHMENT_FILE_INFO_LIST, which differs from the constant's
	 * name.
	 */
	private static final String ATTACHMENT_FILE_INFO = "ATTACHMENT_FILE_INFO_LIST";
	private static final String MAIL_PRIORITY = "MAIL_PRIORITY";
	private static final String HTTP_HEADER = "HTTP_HEADER";
	private static final String COMPRESS_FILE = "COMPRESS_FILE";
	private static final String CC_ADDRESS = "CC_ADDRESS";

	private String fromAddress;
	/**
	 * Stored exactly as given; getToAddresses returns null until a list has been set.
	 */
	private List<String> toAddresses;
	private List<String> ccAddresses;

	private String emailBodyText;
	private String emailBodyHTML;

	private String subject;

	private HashMap<String, String> httpHeaders;

	private JSONArray attachmentFileInfoList;
	private String mailPriority;
	private String mailModule;

	/**
	 * Defaults to false until setCompressFileMode is called.
	 */
	private boolean compressFile;

	public void setAttachmentFileInfoList(JSONArray fileInfo) {
		this.attachmentFileInfoList = fileInfo;
	}

	public void setEmailBodyText(String body) {
		this.emailBodyText = body;
	}

	public void setEmailBodyHTML(String body) {
		this.emailBodyHTML = body;
	}

	public void setFromAddress(String fromAdd) {
		this.fromAddress = fromAdd;
	}

	public void setHTTPHeaders(HashMap<String, String> httpHeader) {
		this.httpHeaders = httpHeader;
	}

	public void setMailPriority(String mailPriority) {
		this.mailPriority = mailPriority;
	}

	public void setToAddresses(List<String> toAddresses) {
		this.toAddresses = toAddresses;
	}

	public void setCcAddresses(List<String> ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public void setSubject(String sub) {
		this.subject = sub;
	}

	public void setCompressFileMode(boolean compressFile) {
		this.compressFile = compressFile;
	}

	public String getEmailBodyText() {
		return this.emailBodyText;
	}

	public String getEmailBodyHTML() {
		return this.emailBodyHTML;
	}

	public String getFromAddress() {
		return this.fromAddress;
	}

	public List<String> getToAddresses() {
		return this.toAddresses;
	}

	public List<String> getCcAddresses() {
		return this.ccAddresses;
	}

	public HashMap<String, String> getHttpHeaders() {
		return httpHeaders;
	}

	public JSONArray getAttachmentFileInfoList() {
		return this.attachmentFileInfoList;
	}

	public String getMailPriority() {
		return this.mailPriority;
	}

	public String getSubject() {
		return this.subject;
	}

	public boolean getCompressFileMode() {
		return compressFile;
	}

	/**
	 * Builds a new JSONObject on each call from the current field values, keyed by the constants
	 * above; nine keys are written, and the CC list is not among them.
	 */
	public JSONObject getMailConfigProperties() {
		JSONObject mailConfigProperties = new JSONObject();
		try {
			mailConfigProperties.put(EMAIL_BODY_TEXT, this.emailBodyText);
			mailConfigProperties.put(EMAIL_BODY_HTML, this.emailBodyHTML);
			mailConfigProperties.put(FROM_ADDRESS, this.fromAddress); // No I18N
			mailConfigProperties.put(TO_ADDRESSES, this.toAddresses); // No I18N
			mailConfigProperties.put(SUBJECT, this.subject); // No I18N
			mailConfigProperties.put(HTTP_HEADER, this.httpHeaders);
			mailConfigProperties.put(ATTACHMENT_FILE_INFO, this.attachmentFileInfoList);
			mailConfigProperties.put(MAIL_PRIORITY, this.mailPriority); // No I18N
			// compressFile is a primitive, so this key is written even when the mode was never
			// set, with the value false.
			mailConfigProperties.put(COMPRESS_FILE, this.compressFile);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return mailConfigProperties;
	}
}
