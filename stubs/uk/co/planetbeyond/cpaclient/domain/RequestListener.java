package uk.co.planetbeyond.cpaclient.domain;

import com.agiserver.helper.common.ConfigurationLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import uk.co.planetbeyond.cpaclient.mo.MoHandler;
import uk.co.planetbeyond.cpaclient.mo.MoRegistrar;
import uk.co.planetbeyond.cpaclient.mt.MtCallbackHandler;
import uk.co.planetbeyond.cpaclient.mt.MtCallbackRegistrar;
import uk.co.planetbeyond.cpaclient.mt.MtSender;
import uk.co.planetbeyond.cpaserver.mo.CpaMessage;

/**
 * Stand-in for the CPA client's listener, which receives MOs and delivery reports from the
 * operator's platform. Here it is an HTTP listener on 127.0.0.1:CPA_LISTENER_PORT:
 * GET /mo?msisdn=&shortcode=&serviceId=&correlationId=&text= hands a CpaMessage to the registered
 * MO handler; GET /dlr?requestid=&response= hands the response and the callback map sent with that
 * MT to the registered callback handler.
 */
public class RequestListener {

	private static final Logger logger = Logger.getLogger(RequestListener.class);
	private static RequestListener instance;
	private final Map<Integer, String> msisdnByCorrelationId = new ConcurrentHashMap<Integer, String>();

	public static synchronized RequestListener getInstance() {
		if (instance == null) {
			instance = new RequestListener();
		}
		return instance;
	}

	private RequestListener() {
		int port = Integer.valueOf(ConfigurationLoader.getProperty("CPA_LISTENER_PORT"));
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/mo", this::handleMo);
			server.createContext("/dlr", this::handleDeliveryReport);
			server.start();
			logger.info("CPA listener on port " + port);
		} catch (IOException e) {
			throw new IllegalStateException("CPA listener cannot open port " + port, e);
		}
	}

	/** The msisdn of the MO that came with this correlation id. */
	public String getMsisdn(int correlationId) {
		return msisdnByCorrelationId.get(correlationId);
	}

	private void handleMo(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		MoHandler handler = MoRegistrar.getInstance().getGlobalMoHandler();
		CpaMessage message;
		try {
			message = new CpaMessage(Integer.parseInt(params.get("correlationId")), params.get("msisdn"),
					params.get("shortcode"), Integer.parseInt(params.get("serviceId")), params.get("text"));
		} catch (NumberFormatException e) {
			answer(exchange, 400, "correlationId and serviceId must be numbers");
			return;
		}
		if (handler == null || message.getMsisdn() == null) {
			answer(exchange, handler == null ? 503 : 400, handler == null ? "no MO handler" : "msisdn missing");
			return;
		}
		msisdnByCorrelationId.put(message.getCorrelationId(), message.getMsisdn());
		logger.info("MO correlationId=" + message.getCorrelationId() + " from=" + message.getMsisdn() + " serviceId="
				+ message.getServiceId() + " text=" + message.getText());
		handler.processMoRequest(message);
		answer(exchange, 200, "OK");
	}

	private void handleDeliveryReport(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		MtCallbackHandler handler = MtCallbackRegistrar.getInstance().getGlobalCallbackHandler();
		HashMap<String, String> callback = MtSender.takeCallback(String.valueOf(params.get("requestid")));
		if (handler == null || callback == null) {
			answer(exchange, 404, "no MT waits for request id " + params.get("requestid"));
			return;
		}
		handler.processCallbackRequest(params.get("response"), callback);
		answer(exchange, 200, "OK");
	}

	private static Map<String, String> params(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
