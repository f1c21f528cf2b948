/*
 * Builds and sends one MIME email over SMTP with JavaMail, returning null on success or a
 * localized error string on failure. The constructors chain to the ten-argument one, which stores
 * the fields and then calls init() to build a Session from a copy of the system properties, adding
 * host, port, STARTTLS or SSL socket settings and an optional authenticator. sendMessage assembles
 * either an HTML multipart (body, inline images by Content-ID, then comma-separated attachments)
 * or a plain text body. It sends through an explicitly connected transport when credentials are
 * present, or through Transport.send otherwise. The Session is built only once, in the
 * constructor, so setters reach only the fields that sendMessage reads.
 */
package com.calvodex.itsf.onpremise.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SmtpMailer
{
	private String server = null;

	private String to = null;

	private String cc = null;

	private String bcc = null;

	private String from = "nobody@mailer.example";

	private String subject = "";

	private String fileAttachment = null;

	private Map<String, String> inlineImages = null;

	/**
	 * init replaces a null port with "25" and uses the same string for the socket factory port in
	 * SSL mode.
	 */
	private String port = "25";

	private String userName = null;

	private String password = null;

	private Session session;
	
	/**
	 * Used for the subject and the HTML body part; attachment file names are always encoded with a
	 * fixed UTF-8 instead.
	 */
	private String defaultCharset = "UTF-8";

	private static final Logger LOGGER = Logger.getLogger(SmtpMailer.class.getName());

	/**
	 * Matched case-insensitively against "tls" and "ssl"; any other value, including "no" or null,
	 * adds no encryption properties.
	 */
	private String connectionMode;

	public SmtpMailer(String server, String from, String to, String sub) throws IOException
	{
		this(server, from, to, sub,(String) null);
	}

	public SmtpMailer(String server, String from, String to, String sub,String fileAttach) throws IOException
	{
		this(server, from, to, sub,fileAttach,(String) null,(String) null);
	}

	public SmtpMailer(String server, String from, String to, String sub, String fileAttach, String userName, String password) throws IOException
	{
		// The shorter constructors pass a null cc, port "25" and mode "no", which init treats as a
		// plain connection.
		this(server, from, to, null, sub, fileAttach, userName, password, "25","no");
	}
	
	public SmtpMailer(String server, String from, String to, String sub, String fileAttach, String userName, String password, String port) throws IOException
	{
		this(server, from, to, null, sub, fileAttach, userName, password, port, "no");
	}
	
	public SmtpMailer(String server, String from, String to, String cc, String sub, String fileAttach, String userName, String password, String port, String tls) throws IOException
	{
		this.to = to;
		this.cc = cc;
		this.from = from;
		this.subject = sub;
		this.server = server;
		this.fileAttachment = fileAttach;
		this.userName = userName;
		this.password = password;
		this.port = port;
		this.connectionMode = tls;
		// init must run last because it reads server, port, connectionMode, userName and password.
		init();
	}
	
	/**
	 * Each key becomes a Content-ID that the HTML can reference as cid:key, and each value is a
	 * file path; the map is stored as given and is read only when sending HTML.
	 */
	public void addInlineImages(Map<String, String> inlineImages)
	{
		this.inlineImages = inlineImages;
	}
	
	private void init()
	{
		// Works on a clone so the SMTP keys added below do not change the JVM-wide system
		// properties.
		Properties props = (Properties) System.getProperties().clone();
		props.put("mail.smtp.host",server);
		try
		{
			// The host name is discarded; the call only tests whether the local name resolves, and
			// if it does not, the greeting name is forced to "localhost".
			InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			LOGGER.info("Hostname cannot be resolved..So setting the localhost to default(localhost)");
			props.put("mail.smtp.localhost","localhost");
		}
		if(port == null)
		{
			port = "25";
		}
		props.put("mail.smtp.port",port);
		// Lets JavaMail deliver to the accepted recipients even when the server rejects some of
		// them.
		props.put("mail.smtp.sendpartial", "true");
		if("tls".equalsIgnoreCase(connectionMode))
		{
			LOGGER.log(Level.INFO, "TLS ENABLED");
			props.put("mail.smtp.starttls.enable",  "true");
			// With required set, sending fails if the server does not offer STARTTLS rather than
			// continuing unencrypted.
			props.put("mail.smtp.starttls.required", "true");
		}
		else if("ssl".equalsIgnoreCase(connectionMode))
		{
			// SSL mode opens TLS from the first byte through SSLSocketFactory on the same port,
			// limits it to TLSv1.2, and turns off fallback so no plain socket is tried.
			props.put("mail.smtp.ssl.protocols", "TLSv1.2");
			props.put("mail.smtp.socketFactory.port", port);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}
		// Both values must be non-blank; a blank user name or password gives an unauthenticated
		// session.
		if(checkValidity(userName) && checkValidity(password))
		{
			props.put("mail.smtp.auth","true");
			Authenticator auth = new SMTPAuthenticator(userName, password);
			session = Session.getInstance(props, auth);
		}
		else
		{
			session = Session.getInstance(props, null);
		}
		session.setDebug(false);
	}

	public void setFromAddress(String from)
	{
	}

	public void setToAddress(String to)
	{
		this.to = to;
	}

	public void setSubject(String sub)
	{
		subject = sub;
	}

	public void setFileAttachment(String file)
	{
		fileAttachment = file;
	}

	public void setUserName(String uName)
	{
		userName = uName;
	}

	/*
	 * Returns the I18N String
	 */
	public String sendSmtpMail(String message,ResourceBundle rb)
	{
		String responseMessage = null;

		try
		{
			String mailDomain = to.substring(to.indexOf("@") + 1);
			responseMessage = sendMessage(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Translates the error key through the caller's bundle when it contains it, and otherwise
		// returns the raw string or null.
		return (responseMessage != null && rb.containsKey(responseMessage)) ? rb.getString(responseMessage) : responseMessage;
	}

	public String sendMessage(String message) throws Exception
	{
		return sendMessage(message,true);
	}

	/**
	 * Returns null on success; any exception during build or send is caught and mapped through
	 * getResponseMessage.
	 */
	public String sendMessage(String message,boolean isHTMLFormat) throws Exception
	{
		StringBuffer sendEmailPostData = new StringBuffer();
		try
		{
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			// Non-strict parsing accepts a comma-separated list, so "a@x, b@y" yields two TO
			// recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			if(cc != null)
			{
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			}
			if(bcc != null)
			{
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			}
			msg.setSubject(subject, defaultCharset);
			msg.setSentDate(new Date());
			MimeBodyPart messageBodyPart;
			if(isHTMLFormat)
			{
				messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(message, "text/html;  charset=\"" +defaultCharset + "\"");
				// Part order is HTML body first, then inline images, then file attachments.
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);

				if(inlineImages != null && !inlineImages.isEmpty())
				{
					Iterator imagesItr =inlineImages.entrySet().iterator();
					while(imagesItr.hasNext())
					{
						Map.Entry<String, String> image = (Map.Entry<String, String>) imagesItr.next();
						messageBodyPart = new MimeBodyPart();
						// Content ID to set html image tag src attribute
						messageBodyPart.setHeader("Content-ID", "<" + image.getKey() + ">");
						messageBodyPart.setDisposition("inline");
						// Attach the file
						messageBodyPart.attachFile(image.getValue());
						multipart.addBodyPart(messageBodyPart);
					}
				}

				if(fileAttachment != null)
				{
					// Splits on commas without trimming, so "a.log,b.txt" gives two parts but a
					// space after a comma becomes part of the next path.
					StringTokenizer st = new StringTokenizer(fileAttachment, ",");
					while (st.hasMoreTokens())
					{
						String fileUrl = st.nextToken();
						messageBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource(fileUrl);
						File file = new File(fileUrl);
						String filename = file.getName();
						messageBodyPart.setDataHandler(new DataHandler(source));
						// B-encodes the name so non-ASCII file names survive in the MIME header.
						filename = MimeUtility.encodeText(filename, "UTF-8", "B");
						messageBodyPart.setFileName(filename);
						multipart.addBodyPart(messageBodyPart);
					}
				}

				msg.setContent(multipart);
			}
			else
			{
				// Plain text mode ignores inline images and file attachments.
				msg.setText(message);
			}
			if(checkValidity(userName) && checkValidity(password))
			{
				Transport bus = session.getTransport("smtp");
				bus.connect(server, userName, password);
				// saveChanges is needed here because bus.sendMessage does not update the headers
				// itself, while Transport.send below does.
				msg.saveChanges();
				bus.sendMessage(msg, msg.getAllRecipients());
				bus.close();
			}
			else
			{
				Transport.send(msg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return getResponseMessage(e);
		}
		return null;
	}

	private String getResponseMessage(Exception mex)
	{
		try
		{
			// Maps the exception to a message using the default-locale bundle; if that mapping
			// throws, returns the new exception's message instead.
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getDefaultLocale());
			return MailException.handleMailExceptions(mex, rb);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	private boolean checkValidity(String value)
	{
		// A whitespace-only value counts as blank.
		return value != null && !value.trim().equals("");
	}

	private static class SMTPAuthenticator extends javax.mail.Authenticator
	{
		private String userName = null;
		private String password = null;

		public SMTPAuthenticator(String userName, String password)
		{
			super();
			this.userName = userName;
			this.password = password;
		}

		public PasswordAuthentication getPasswordAuthentication()
		{
			// Returns the stored credentials only when both are non-null, and null otherwise.
			if(userName != null && password != null)
			{
				return new PasswordAuthentication(userName, password);
			}
			return null;

		}
	}
}
