/*
 * Builds and sends one SMTP message. The setters fill in the addresses, subject and body,
 * addAttachment adds file parts to a shared multipart, and send puts the body in front of them and
 * hands the message to Transport. The class is its own Authenticator, so the session asks
 * getPasswordAuthentication for the account when the server requires a login. encrypt and decode
 * are a pair of static helpers for storing a value.
 */
package com.prinotra.iot.util;

import android.util.Base64;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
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

/**
 * Sends a mail with attachments from a Gmail account over SMTP. The server is Gmail's unless the
 * system properties mail.smtp.host, mail.smtp.port and mail.smtp.ssl.enable say otherwise.
 */
public class Mail extends Authenticator {
	private String mUser;
	private String mPassword;
	private String[] mTo;
	private String mFrom;
	private String mSubject;
	private String mBody;
	/**
	 * Attachments collect here, so they must be added before send is called to be part of that
	 * message.
	 */
	private Multipart mMultipart = new MimeMultipart();

	public Mail(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	/**
	 * Returns false without sending when the account, a recipient, the sender, the subject or the
	 * body is missing.
	 */
	public boolean send() throws Exception {
		if (isEmpty(mUser) || isEmpty(mPassword) || mTo == null || mTo.length == 0 || isEmpty(mFrom)
				|| isEmpty(mSubject) || isEmpty(mBody)) {
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
		props.put("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
		// Authentication is always on, whatever the system properties say.
		props.put("mail.smtp.auth", "true");

		MimeMessage msg = new MimeMessage(Session.getInstance(props, this));
		msg.setFrom(new InternetAddress(mFrom));
		InternetAddress[] addressTo = new InternetAddress[mTo.length];
		for (int i = 0; i < mTo.length; i++) {
			// A malformed address makes InternetAddress throw, and send fails before anything goes
			// out.
			addressTo[i] = new InternetAddress(mTo[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setSubject(mSubject);
		msg.setSentDate(new Date());

		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(mBody);
		// Index 0 puts the text first, ahead of any attachments that were added earlier.
		mMultipart.addBodyPart(messageBodyPart, 0);
		msg.setContent(mMultipart);

		// Transport.send connects, sends and closes; a refused login or a server error comes out
		// as an exception, not as false.
		Transport.send(msg);
		return true;
	}

	public void addAttachment(String filePath, String fileName) throws Exception {
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(filePath)));
		messageBodyPart.setFileName(fileName);
		mMultipart.addBodyPart(messageBodyPart);
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUser, mPassword);
	}

	public void setTo(String[] to) {
		mTo = to;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setBody(String body) {
		mBody = body;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Encodes a value to keep in the preferences; decode gives it back.
	 */
	public static String encrypt(String value) {
		if (value == null) {
			return null;
		}
		byte[] bytes = value.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			// XOR with the same mask undoes itself, so decode reverses this by applying it again
			// after Base64 decoding.
			bytes[i] ^= 0x5A;
		}
		// NO_WRAP keeps the result on one line, and decode must use the same flag.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= 0x5A;
		}
		return new String(bytes);
	}
}
