/*
 * Reads the message store size from an SMS gateway's HTTP status page, returning -100.0 when it
 * cannot. The base URL and admin password are read from configuration when an instance is created.
 * getStoreSize sends a GET for "status" with the password among the request parameters, then
 * parses the number between the storesize tags.
 */
package com.zalnevia.common;

import com.agiserver.helper.common.ConfigurationLoader;
import com.jersy.client.JerseyClient;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

public class KannelStatusChecker {

    private String kannelStatusBaseUrl = ConfigurationLoader.getProperty("KANNEL_STATUS_BASE_URL");
    private String kannelConfigPassword = ConfigurationLoader.getProperty("KANNEL_CONFIG_PASSWORD");
    private static Logger log = Logger.getLogger(KannelStatusChecker.class);
    private String startingStoreSizeTag = "<storesize>";
    private String endingStoreSizeTag = "</storesize>";

    public Double getStoreSize() {
        // -100.0 is the value returned whenever any step throws, so callers can test for it.
        Double storeSize = -100.0d;
        try {
            log.info("inside getStoreSize");
            MultivaluedMap<String, String> params = new MultivaluedMapImpl();
            params.add("password", kannelConfigPassword);
            JerseyClient jerseyClient = new JerseyClient(kannelStatusBaseUrl);
            String responseString = jerseyClient.sendGetRequest("status", params);
            // Takes the text between the first opening and first closing storesize tag, so
            // "<storesize>12</storesize>" yields 12.0.
            String storeSizeString = responseString.substring(responseString.indexOf(startingStoreSizeTag) + startingStoreSizeTag.length(), responseString.indexOf(endingStoreSizeTag));
            storeSize = Double.parseDouble(storeSizeString);
            log.info("StoreSize : " + storeSize);
        } catch (Exception e) {
            log.error("Exception", e);
            storeSize = -100.0d;
            log.error("StoreSize : " + storeSize);
        }
        return storeSize;
    }
}
