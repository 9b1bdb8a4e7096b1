package uk.co.planetbeyond.cpaclient.sip;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Stand-in for the CPA client's SIP logger, which reports subscription actions to the operator's
 * platform; here each entry is written to the log.
 */
public class SipLogger {

	private static final Logger logger = Logger.getLogger(SipLogger.class);
	private final String username;
	private final int contentProviderId;

	public SipLogger(String username, String password, int contentProviderId) {
		this.username = username;
		this.contentProviderId = contentProviderId;
	}

	public void log(int serviceId, String msisdn, String action, Date date, String response) {
		log(serviceId, msisdn, action, date, response, 0);
	}

	public void log(int serviceId, String msisdn, String action, Date date, String response, int correlationId) {
		logger.info("SIP cp=" + contentProviderId + " user=" + username + " serviceId=" + serviceId + " msisdn=" + msisdn
				+ " action=" + action + " date=" + date + " response=" + response + " correlationId=" + correlationId);
	}
}
