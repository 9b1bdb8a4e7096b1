package com.zalnevia.common;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Sends one SMS of plain text through Kannel's sendsms interface, URL-encoding the text as UTF-8.
 */
public class SMSHelper {

	private static Logger logger = Logger.getLogger(SMSHelper.class);

	public static void sendSMS(String url, String to, String from, String smsc, String text) {
		try {
			SMSHelperWithoutUtf.sendSMS(url, to, from, smsc, URLEncoder.encode(text, "UTF-8"));
		} catch (IOException e) {
			logger.error("to: " + to + ", SMS not sent", e);
		}
	}

	public static String formatCellNumber(String cellNumber) {
		return MessageProcessor.formatCellNumber(cellNumber);
	}
}
