package edu.cmu.ml.rtw.util;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Assorted static helpers.
 */
public class Utility {
    private static final Logger log = Logger.getLogger(Utility.class);

    /** value rounded to the given number of decimal places (halves round up). */
    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    /**
     * Sends a plain-text mail through the SMTP server named by smtpHost (and smtpPort) in
     * edu.cmu.ml.rtw.util.Utility.properties.  A failure to send is logged, not thrown, so a
     * failing mail never hides the error it reports.
     */
    public static void send(String from, String to, String subject, String body) {
        try {
            Properties settings = Properties.loadFromClassName(Utility.class.getName());
            java.util.Properties mailProps = new java.util.Properties();
            mailProps.put("mail.smtp.host", settings.getProperty("smtpHost", "localhost"));
            mailProps.put("mail.smtp.port", settings.getProperty("smtpPort", "25"));
            Session session = Session.getInstance(mailProps);
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            msg.setText(body == null ? "" : body);
            Transport.send(msg);
        } catch (Exception e) {
            log.error("Unable to send mail \"" + subject + "\" to " + to, e);
        }
    }
}
