package com.obnotra.karmadbi.util;

import com.obnotra.miniserver.util.Logger;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Sends a mail through the SMTP host it is given ("host" or "host:port").
 */
public class MailSender {
	private static Logger logger = Logger.getLogger(MailSender.class);

	/**
	 * @param to comma separated addresses
	 * @return true when the message was handed to the SMTP host
	 */
	public boolean sendMessage(String to, String from, String mailHost, String subject, String body, boolean html) {
		try {
			Properties props = new Properties();
			String[] hp = mailHost.split(":");
			props.put("mail.smtp.host", hp[0]);
			if (hp.length > 1) props.put("mail.smtp.port", hp[1]);
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject);
			if (html) msg.setContent(body, "text/html"); else msg.setText(body);
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			logger.error("sendMessage to " + to + " via " + mailHost + " failed: " + e.getMessage());
			return false;
		}
	}
}
