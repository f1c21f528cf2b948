/*
 * Sends one text to each number through a gateway picked by CUSTOM_SMS_TYPE in the provider's
 * access settings: an HTTP request built from a parameter template, or a mail to an address
 * template. sendSMS reads the settings, numbers and message, sends each number through sendByHttp
 * or sendByMail, and records the outcome in inherited fields. msgSent ends true when at least one
 * number succeeded, failedNumbers gains each number that failed, and deliveryStatus keeps the
 * result of the last number tried. isMsgSent reads the flag once sendSMS has run.
 */
package com.calvodex.adssp.server.sms;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.sms.SMSProvider;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The "Custom" SMS gateway (ADSSMSProvider.CLASS_NAME of that provider). ACCESS_PARAM of its API
 * settings holds CUSTOM_SMS_TYPE and the gateway's settings:
 * HTTP: HTTP_URL, HTTP_METHOD (GET or POST), HTTP_PARAMETERS (a query such as
 * to=%mobNo%&text=%message%) and HTTP_HEADER (a JSON object of headers); the system parameters
 * HTTP_SMS_ENCODING_TYPE (default UTF-8) and SEND_PARAMS_IN_URL_FOR_POST apply.
 * SMTP (mail to an SMS gateway): CUSTOM_MAIL_SERVER, CUSTOM_MAIL_PORT, CUSTOM_MAIL_USER,
 * CUSTOM_MAIL_PASSWORD, CUSTOM_MAIL_FROM and CUSTOM_MAIL_TO (an address with %mobNo%).
 * SMPP needs an SMPP client, which this installation does not have: such a gateway is refused.
 */
public class CustomSMSProvider extends SMSProvider
{
	private static final Logger LOGGER = Logger.getLogger(CustomSMSProvider.class.getName());

	@Override
	public void sendSMS() throws Exception
	{
		// ACCESS_PARAM is parsed as JSON text; when it is absent the object is empty, type becomes
		// "" and every number fails in the else branch.
		JSONObject access = new JSONObject(String.valueOf(smsProperties.getOrDefault("ACCESS_PARAM", "{}")));
		String type = access.optString("CUSTOM_SMS_TYPE", "");
		// NUMBERS must be present as a String array, since the loop below runs outside any try.
		String[] numbers = (String[]) msgProperties.get("NUMBERS");
		String message = String.valueOf(msgProperties.get("MESSAGE"));
		// Reset first, so the flag ends false only when every number fails; one success sets it
		// and later failures do not clear it.
		msgSent = false;
		for (String number : numbers) {
			try {
				if ("HTTP".equalsIgnoreCase(type)) {
					deliveryStatus = sendByHttp(access, number, message);
				} else if ("SMTP".equalsIgnoreCase(type)) {
					deliveryStatus = sendByMail(access, number, message);
				} else {
					throw new Exception("No client for the " + type + " gateway");
				}
				msgSent = true;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "SMS to " + number + " not sent: " + e.getMessage());
				failedNumbers.add(number);
				deliveryStatus = e.getMessage();
			}
		}
	}

	/** Declared here, so the sender takes the result of the send (SMSHandler.sendSMS). */
	@Override
	public boolean isMsgSent()
	{
		return msgSent;
	}

	private String sendByHttp(JSONObject access, String number, String message) throws Exception
	{
		String encoding = ADSSPPersUtil.getSyMParameter(ADSSPPersUtil.HTTP_SMS_ENCODING_TYPE);
		encoding = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8.name() : encoding;
		// Number and message are percent-encoded before they are put in, so the template's own
		// text must already be encoded; message "Hi there" in text=%message% gives text=Hi+there.
		String params = access.optString("HTTP_PARAMETERS", "")
			.replace("%mobNo%", URLEncoder.encode(number, encoding))
			.replace("%message%", URLEncoder.encode(message, encoding));
		boolean post = "POST".equalsIgnoreCase(access.optString("HTTP_METHOD", "GET"));
		// GET always sends the parameters in the URL; POST does so only when the system parameter
		// is "true".
		boolean paramsInUrl = !post || "true".equalsIgnoreCase(ADSSPPersUtil.getSyMParameter(ADSSPPersUtil.SEND_PARAMS_IN_URL_FOR_POST));
		String url = access.getString("HTTP_URL");
		if (paramsInUrl && !params.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + params;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(post ? "POST" : "GET");
		JSONObject headers = access.optJSONObject("HTTP_HEADER");
		if (headers != null) {
			for (Iterator<String> it = headers.keys(); it.hasNext();) {
				String name = it.next();
				connection.setRequestProperty(name, headers.optString(name));
			}
		}
		if (post && !paramsInUrl) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(params.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		// Codes of 400 and up are read from the error stream, which can be null, hence the check
		// below.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = "";
		if (in != null) {
			try {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} finally {
				in.close();
			}
		}
		// Any code of 300 or more is a failure; the body goes into the exception, so the catch in
		// sendSMS stores it as deliveryStatus.
		if (code >= 300) {
			throw new Exception("HTTP " + code + " " + body);
		}
		LOGGER.log(Level.INFO, "SMS gateway answered: " + body);
		// A message key, not display text.
		return "adssp.common.text.smssent";
	}

	private String sendByMail(JSONObject access, String number, String message) throws Exception
	{
		JSONObject server = new JSONObject();
		server.put("SERVER_NAME", access.getString("CUSTOM_MAIL_SERVER"));
		server.put("PORT", access.optString("CUSTOM_MAIL_PORT", "25"));
		server.put("USER_NAME", access.optString("CUSTOM_MAIL_USER", ""));
		server.put("PASSWORD", access.optString("CUSTOM_MAIL_PASSWORD", ""));
		server.put("FROM_MAIL_ID", access.optString("CUSTOM_MAIL_FROM", ""));
		JSONObject mail = new JSONObject();
		// Non-digits are dropped before the number goes into the address, so "+1 (555) 010-0199"
		// becomes 15550100199.
		mail.put("TO_ADDRESSES", access.getString("CUSTOM_MAIL_TO").replace("%mobNo%", number.replaceAll("[^0-9]", "")));
		mail.put("SUBJECT", "");
		mail.put("MESSAGE", message);
		MailAction.sendMail(mail, server);
		return "adssp.common.text.smssent";
	}
}
