package com.jersy.client;

import com.sun.jersey.api.client.Client;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Stand-in for the outside Jersey wrapper: a GET of baseUrl/path with the given query parameters
 * through the Jersey 1 client, asking for XML (Kannel's status page answers plain text
 * otherwise).
 */
public class JerseyClient {

	private final String baseUrl;

	public JerseyClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String sendGetRequest(String path, MultivaluedMap<String, String> params) {
		Client client = Client.create();
		try {
			return client.resource(baseUrl).path(path).queryParams(params).accept("text/xml").get(String.class);
		} finally {
			client.destroy();
		}
	}
}
