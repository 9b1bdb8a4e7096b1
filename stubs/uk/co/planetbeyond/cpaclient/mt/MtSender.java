package uk.co.planetbeyond.cpaclient.mt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import uk.co.planetbeyond.cpaclient.domain.RequestListener;

/**
 * Stand-in for the CPA client's MT sender. The operator's platform is not to be had, so each MT is
 * logged (service id, shortcode, receiver, text) and its callback map is kept by its "requestid"
 * until the listener receives the delivery report for it. Returns the MT's sequence number.
 */
public class MtSender {

	private static final Logger logger = Logger.getLogger(MtSender.class);
	private static final AtomicInteger sequence = new AtomicInteger();
	private static final Map<String, HashMap<String, String>> callbacks = new ConcurrentHashMap<String, HashMap<String, String>>();

	public int sendMt(int serviceId, String bearer, String text, String shortcode, String msisdn) {
		return sendMt(serviceId, bearer, text, shortcode, msisdn, false, 0, null);
	}

	public int sendMt(int serviceId, String bearer, String text, String shortcode, String msisdn, boolean callback,
			int priority, HashMap<String, String> params) {
		int id = sequence.incrementAndGet();
		logger.info("MT " + id + " serviceId=" + serviceId + " shortcode=" + shortcode + " to=" + msisdn + " text=" + text);
		if (callback && params != null && params.get("requestid") != null) {
			callbacks.put(params.get("requestid"), params);
		}
		return id;
	}

	public int sendReply(String text, String shortcode, int correlationId) {
		return sendReply(text, shortcode, correlationId, false, 0, null);
	}

	public int sendReply(String text, String shortcode, int correlationId, boolean callback, int priority,
			HashMap<String, String> params) {
		String msisdn = RequestListener.getInstance().getMsisdn(correlationId);
		logger.info("Reply to correlationId=" + correlationId);
		return sendMt(0, null, text, shortcode, msisdn, callback, priority, params);
	}

	/** The callback map sent with the MT of this request id, removed once its report came. */
	public static HashMap<String, String> takeCallback(String requestId) {
		return callbacks.remove(requestId);
	}
}
