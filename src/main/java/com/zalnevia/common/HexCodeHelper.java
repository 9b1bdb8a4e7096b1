/*
 * Calls HTTP endpoints and reports each outcome as a JSONObject carrying a STATUS code and, on
 * failure, a message. It also encodes text, including numeric character entities, into
 * percent-escaped two-byte values. sendPost sends a JSON location body with a configurable read
 * timeout; sendGetRequest issues a plain GET, and both parse a 200 response as a JSON object. Once
 * the connection is opened, failures come back inside the returned object rather than as
 * exceptions. getHexacode builds its intermediate strings with implode.
 */
package com.zalnevia.common;

import com.agiserver.helper.common.ConfigurationLoader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HexCodeHelper {

    /**
     * The logger is named by a fixed string rather than this class, so its output goes under that
     * logger category.
     */
    private static Logger logger = Logger.getLogger("com.zalnevia.common.Helper");

    /**
     * This method is used to invoked any URL using JSON Post
     * 
     * @param url
     *            in String
     * @param lat
     *            latitude in String
     * @param lng
     *            longitude in String
     * @param siteId
     *            site id, used for logging
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject sendPost(String url, String lat, String lng, String siteId) throws Exception {

        JSONParser parser = new JSONParser();
        JSONObject details = new JSONObject();
        // 505 is what STATUS reports when a failure happens before any response code is read, for
        // example when opening the output stream fails.
        int responseCode = 505;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        logger.debug("lat: " + lat + ", lng: " + lng + ", siteId: " + siteId + ", url: " + url + ", got data from sendPost(). ");

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");

        // The read timeout is in milliseconds, taken from TP_REQ_TIMEOUT with a default of 3000. A
        // non-numeric setting throws NumberFormatException here, before the try, so the exception
        // reaches the caller.
        String timeout = ConfigurationLoader.getProperty("TP_REQ_TIMEOUT", "3000");
        con.setReadTimeout(Integer.parseInt(timeout));
        // Builds the body {"location":"lat,lng"} with CRLF line breaks and lat and lng inserted as
        // given. For example, "24.8" and "67.0" give "location":"24.8,67.0".
        String urlParameters = "{" + "\r\n" + "\"location\":\"" + lat + "," + lng + "\"" + "\r\n" + "}";

        con.setDoOutput(true);
        try {
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            responseCode = con.getResponseCode();
            logger.debug("lat: " + lat + ", lng: " + lng + ", siteId: " + siteId + ", url: " + url + ", response code: " + responseCode + ", tp request time out: "
                    + con.getReadTimeout());
            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    response.append(inputLine);

                in.close();
                logger.debug("lat: " + lat + ", lng: " + lng + ", siteId: " + siteId + ", url: " + url + ", response: " + response.toString());
                // A body that parses to something other than a JSON object fails the cast. The
                // general catch then reports STATUS 200 with the exception message, because
                // responseCode is already set.
                Object parsed_response = parser.parse(response.toString());
                details = (JSONObject) parsed_response;

            } else {
                logger.debug("lat: " + lat + ", lng: " + lng + ", siteId: " + siteId + ", url: " + url + ", something went wrong, reponse code:  " + responseCode);
                details.put("message", "Something went Wrong On server");
            }

            // STATUS is put into the parsed object too, replacing any STATUS key the server sent.
            details.put("STATUS", responseCode);
            return details;
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            // A read timeout is always reported as 408, whatever responseCode held.
            details.put("STATUS", 408);
            details.put("message", "Exception - " + se.getMessage());
            logger.debug("lat: " + lat + ", lng: " + lng + ", siteId: " + siteId + ", url: " + url + ", something went wrong, reponse code:  " + responseCode + ", Exception: " + se.getMessage());
            return details;

        } catch (Exception e) {

            e.printStackTrace();

            StringBuilder sb = new StringBuilder();
            for (StackTraceElement element : e.getStackTrace()) {
                sb.append(element.toString());
                sb.append("\n");
            }

            logger.error("lat: " + lat + ", lng: " + lng + ", siteId: " + siteId + ", url: " + url + ", something went wrong, reponse code:  " + responseCode + ", Exception: " + sb);
            details.put("STATUS", responseCode);
            details.put("message", "Exception - Something went Wrong On server");
            return details;
        } finally {
            // Runs on every path, including the returns inside the try and catch blocks.
            con.disconnect();
        }
    }

    /**
     * This method is used to invoked any URL using GET method
     * 
     * @param url
     *            in String
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject sendGetRequest(String url) throws Exception {

        JSONParser parser = new JSONParser();
        JSONObject details = new JSONObject();

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        // optional default is GET
        con.setRequestMethod("GET");

        int responseCode = 505;

        try {
            // Sends the GET and waits for the status line. No timeout is set on this connection,
            // and any failure is reported with STATUS 505 unless a code was already read.
            responseCode = con.getResponseCode();

            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    response.append(inputLine);

                in.close();
                Object parsed_response = parser.parse(response.toString());
                details = (JSONObject) parsed_response;

            } else {

                details.put("message", "Something went Wrong On server");
            }
            details.put("STATUS", responseCode);
            return details;
        } catch (Exception e) {

            e.printStackTrace();

            details.put("STATUS", responseCode);
            details.put("message", "Exception - Something went Wrong On server");
            return details;
        } finally {
            con.disconnect();
        }
    }
    
    /**
     * Each character outside an entity becomes its decimal code followed by ';'. Inside "&...;"
     * the digits are kept and '&' and '#' are dropped, so "&#1575;" yields 1575. Each value is
     * then padded to four hex digits and split as %XX%XX: "A" gives 65, then 0041, then "%00%41";
     * 1575 gives 0627, then "%06%27".
     */
    public static String getHexacode(String msg) {
		boolean found = false;
		ArrayList<String> tempArray = new ArrayList<String>();
		ArrayList<String> finalArray = new ArrayList<String>();
		for (int i = 0; i < msg.length(); i++) {
			// Only a ';' that closes an entity is kept as the separator; any other ';' is a
			// character of the text like the rest.
			boolean closesEntity = false;
			// A '&' starts an entity: text gathered so far is flushed to finalArray as one chunk,
			// and the '&' itself is not kept.
			if (msg.charAt(i) == '&') {
				found = true;
				String srt = implode("", tempArray);
				
				if (!srt.isEmpty()) {
					finalArray.add(srt);
				}
				
				tempArray.clear();
			} else if (found && msg.charAt(i) == ';') {
				found = false;
				closesEntity = true;
			}

			String con = "";

			// Outside an entity each character becomes its decimal code plus ';', so 'H' gives
			// "72;". The closing ';' of an entity is added bare, ending that entity's digits.
			if (!found) {
				con = String.valueOf(msg.charAt(i));
				if (!closesEntity) {
					con = (int) msg.charAt(i) + ";";
				}
				tempArray.add(con);
			} else {
				// Inside an entity only characters other than '&' and '#' are kept, so "&#1575;"
				// leaves "1575".
				if (msg.charAt(i) != '&' && msg.charAt(i) != '#') {
					tempArray.add(String.valueOf(msg.charAt(i)));
				}
			}
		}
		System.out.println("Temp - " + tempArray.toString());
		// Flushes whatever follows the last entity, or the whole text when there was none.
		if (tempArray.size() > 0) {
			String srt = implode("", tempArray);
			finalArray.add(srt);
		}

		String decimelMsg = implode("",finalArray);

		System.out.println("Final - " + finalArray.toString());

		// split drops trailing empty strings, so "72;105;" gives exactly two values rather than a
		// third empty one.
		String[] arrData = decimelMsg.split(";");

		System.out.println("decimal - " + arrData);
		System.out.println("result size - " + arrData.length);
		for (int j = 0; j < arrData.length; j++) {

			// Each piece must be a decimal number; trim removes surrounding whitespace first.
			int valInDec = Integer.parseInt(arrData[j].trim());
			
			String valInHex = Integer.toHexString(valInDec);

			int len = valInHex.length();

			// Pads to four hex digits so the two substrings below are always the high and low
			// byte. For example, 105 gives "69", then "0069", then "%00%69".
			if (len == 1) {
				valInHex = "000" + valInHex;
			} else if (len == 2) {
				valInHex = "00" + valInHex;
			} else if (len == 3) {
				valInHex = "0" + valInHex;
			}

			valInHex = "%" + valInHex.substring(0, 2) + "%"
					+ valInHex.substring(2, 4);

			arrData[j] = valInHex;

		}

		System.out.println("result size - " + arrData.length);
		
		return implode("", Arrays.asList(arrData));
	}
    
    /**
     * Puts glue only between neighbouring items, never at the ends; an empty list gives "".
     */
    public static String implode(String glue, List<String> array) {
		boolean first = true;
		StringBuilder str = new StringBuilder();

		for (String s : array) {
			if (!first) {
				str.append(glue);
			}
			str.append(s);
			first = false;
		}
		return str.toString();
	}


}
