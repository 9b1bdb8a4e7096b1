/*
 * Sends a weather text to each subscriber row of one batch, then records the batch as sent in
 * send_sms_sindh. The constructor only stores database credentials, gateway settings, the rows and
 * a text map. run opens one connection and walks the rows in list order, looking up a text by each
 * row's coordinates. It sends each text through SMSHelperWithoutUtf unless TEST_ENV is negative,
 * then issues one update over the ids it passed and closes the connection in finally.
 */
package com.zalnevia.execute;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.SMSHelperWithoutUtf;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends one batch of auto-weather texts, then marks the send_sms_sindh rows of its id range that
 * its job picked up (status 0) with status 100 and the send time in one update.
 */
public class SendAutoWeatherAdvisorySmsToSubscibersThreadSindh implements Runnable {

    private static Logger logger = Logger.getLogger(SendAutoWeatherAdvisorySmsToSubscibersThreadSindh.class);

    private String dBurl = null;
    private String dBuser = null;
    private String dBpassword = null;
    private List<Map<String, Object>> subscribers = null;
    /**
     * Text per location, keyed by the lat string followed directly by the lng string; a null or
     * empty value means that row gets no message.
     */
    private HashMap<String, String> autoWeatherContents = null;
    private HashMap<String, String> autoAdvisoryContents = null;
    private Integer startIndex = null;
    private Integer endIndex = null;
    private String smsUrl = null;
    private String from = null;
    private String smsc = null;

    public SendAutoWeatherAdvisorySmsToSubscibersThreadSindh(String dBurl,
                                         String dBuser,
                                         String dBpassword,
                                         String smsUrl,
                                         String from,
                                         String smsc,
                                         List<Map<String, Object>> subscribers,
                                         HashMap<String, String> autoWeatherContents,
                                         Integer startIndex,
                                         Integer endIndex) {
        this.dBurl = dBurl;
        this.dBuser = dBuser;
        this.dBpassword = dBpassword;
        this.smsUrl = smsUrl;
        this.from = from;
        this.smsc = smsc;
        this.subscribers = subscribers;
        this.autoWeatherContents = autoWeatherContents;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void run() {
        Connection conn = null;
        try {
            conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);
            // Upper bound of the final update; it moves only when a row gets past the coordinate
            // check, so if no row does, the range ends at 0.
            Integer latestId = 0;
            // Lower id bound of the final update: the first id of this thread's own slice, which
            // is at index 0 of the list it is handed; an empty slice throws here before any send.
            Integer startId = (Integer) subscribers.get(0).get("id");

            for (Map<String, Object> subscriber : subscribers) {
                String cellno = "";
                // Each row has its own try, so a cast error, a bad TEST_ENV or a failed send is
                // logged and the loop goes on with the next row.
                try {
                    Integer id = (Integer) subscriber.get("id");
                    cellno = (String) subscriber.get("cellno");
                    String district = (String) subscriber.get("district");
                    String lat = (subscriber.get("lat") == null) ? "0.0" : subscriber.get("lat").toString();
                    String lng = (subscriber.get("lng") == null) ? "0.0" : subscriber.get("lng").toString();
                    String srvcId = (String) subscriber.get("srvc_id");
                    String smsText = "";

                    logger.info("sendSMStosubscibers__cellno : " + cellno + ", send_sms_id : " + id + ", district_id : " + district + ", crop_focus_id : " + srvcId + " lat - " + lat + " lng - " + lng);
                    // Rows with a missing or zero coordinate are skipped before latestId changes,
                    // yet they still lie inside the final id range when a later row passes.
                    if (lat.equals("0.0") || lng.equals("0.0")) {
                        continue;
                    }

                    // The key has no separator: lat "31.5" and lng "74.3" give "31.574.3".
                    smsText = autoWeatherContents.get(lat + lng);
                    logger.info("sms text - " + smsText);
                    // Set before the text check, so rows with no text, rows only logged in test
                    // mode and rows whose send throws all fall under the update; it ends as the id
                    // of the last such row in list order.
                    latestId = id;
                    if (smsText == null || smsText.equals("")) {
                        logger.warn("empty_autoWeather_OR_advisory : id # " + id + " msisdn : " + cellno);
                        continue;
                    }
                    // a negative TEST_ENV only logs the message instead of sending it
                    int testingEnv = (ConfigurationLoader.getProperty("TEST_ENV") == null) ? 100
                            : Integer.parseInt(ConfigurationLoader.getProperty("TEST_ENV"));
                    // TEST_ENV is read again for every row; when absent it counts as 100 and the
                    // text is sent, and a non-numeric value throws into the row's catch, so that
                    // row is not sent.
                    if (testingEnv < 0) {
                        logger.info("SMS_URL - " + smsUrl + " -cellno - " + cellno + " -from - " + from + " -SMSC - " + smsc + " - text-" + smsText);
                        continue;
                    }

                    // Any exception from formatCellNumber or sendSMS lands in the catch below,
                    // after latestId already covers this row.
                    SMSHelperWithoutUtf.sendSMS(smsUrl, SMSHelperWithoutUtf.formatCellNumber(cellno), from, smsc, smsText);

                } catch (Exception ex) {
                    logger.error("Exception__inside_for___sendSMStosubscibers()___" + subscriber.get("cellno") + " -- : ", ex);
                }
            }

            // Only rows still at status 0 change; with startId 501 and latestId 750 it touches
            // status-0 ids 501 to 750.
            String query = "update send_sms_sindh set status = 100, send_dt = NOW()  WHERE (id >=" + startId + ") AND (id <=" + latestId + ") AND status = 0";
            logger.info(":::::::::::" + query + ":::::::::::\n\n\n" + conn);
            DBHelper.getInstance().executeDml(query, conn);

        } catch (SQLException ex) {
            // Only SQLException and DatabaseException are handled; a runtime exception such as
            // get(0) on an empty list leaves run once finally has closed the connection.
            logger.error("SQLException", ex);
        } catch (DatabaseException ex) {
            logger.error("DatabaseException", ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.error("SQLException", ex);
                }
            }
        }
    }
}
