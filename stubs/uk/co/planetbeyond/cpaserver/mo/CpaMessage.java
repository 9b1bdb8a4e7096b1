package uk.co.planetbeyond.cpaserver.mo;

/**
 * Stand-in for the operator CPA platform's MO message: one inbound SMS as the listener received
 * it (msisdn like 923001234567).
 */
public class CpaMessage {

	private final int correlationId;
	private final String msisdn;
	private final String shortcode;
	private final int serviceId;
	private final String text;

	public CpaMessage(int correlationId, String msisdn, String shortcode, int serviceId, String text) {
		this.correlationId = correlationId;
		this.msisdn = msisdn;
		this.shortcode = shortcode;
		this.serviceId = serviceId;
		this.text = text;
	}

	public int getCorrelationId() {
		return correlationId;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getShortcode() {
		return shortcode;
	}

	public int getServiceId() {
		return serviceId;
	}

	public String getText() {
		return text;
	}
}
