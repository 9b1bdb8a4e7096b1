package com.zalnevia.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Sends one SMS through Kannel's sendsms interface. The text is appended as it is given, so it
 * must already be %XX-encoded (e.g. HexCodeHelper.getHexacode); the url carries user, password and
 * coding.
 */
public class SMSHelperWithoutUtf {

	private static Logger logger = Logger.getLogger(SMSHelperWithoutUtf.class);

	/**
	 * Throws when the request does not reach Kannel (e.g. Kannel is down), so the caller can keep
	 * the SMS for a later run.
	 */
	public static void sendSMS(String url, String to, String from, String smsc, String text) throws IOException {
		String request = url + "&to=" + URLEncoder.encode(to, "UTF-8") + "&from=" + URLEncoder.encode(from, "UTF-8")
				+ "&smsc=" + URLEncoder.encode(smsc, "UTF-8") + "&text=" + text;
		HttpURLConnection con = (HttpURLConnection) new URL(request).openConnection();
		int responseCode = con.getResponseCode();
		InputStream body = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
		if (body != null) {
			body.close();
		}
		logger.info("to: " + to + ", sendsms response code: " + responseCode);
	}

	public static String formatCellNumber(String cellNumber) {
		return MessageProcessor.formatCellNumber(cellNumber);
	}
}
