/*
 * Handles subscriber-originated SMS by branching on the message's service id, which is compared
 * with four ids read from configuration: subscribe, unsubscribe, help and menu. Every request is
 * first written to receive_sms_log, using the connection the caller passes in. A subscribe request
 * either rejects an active subscriber, restores the latest archived row from subscriber_unsub, or
 * creates subscriber and user_profile rows using the location from the region map and that
 * location's crop. Unsubscribe copies the active row to subscriber_unsub before deleting it. The
 * subscribe, help and menu replies carry a callback map whose keys SubscriptionRequestHandler
 * reads back.
 */
package com.zalnevia.cpa;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.models.SubscriberRegionStatusMap;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import uk.co.planetbeyond.cpaserver.mo.CpaMessage;

public class SmsSubReceiverPunjab {

	private static Logger logger = Logger.getLogger(SmsSubReceiverPunjab.class);

	/**
	 * Any exception from the steps below is caught at the end of the method. The replies are sent
	 * through CPAMain's message sender, and unsubscribe results are also written to its SIP
	 * logger.
	 */
	public void processSubMoRequest(CpaMessage cpaMessage,Calendar cal,Connection conn,SubscriberRegionStatusMap subscriberRegionLocationStatus) {
		try {
			logger.info("In processMoRequest ");

			int correlationId = 0;
			String msisdn = null;
			String shortcode = null;
			int serviceId = 0;
			String inMessageText = null;

			correlationId = cpaMessage.getCorrelationId();
			msisdn = cpaMessage.getMsisdn();
			shortcode = cpaMessage.getShortcode();
			serviceId = cpaMessage.getServiceId();
			inMessageText = cpaMessage.getText();

			// The first two characters of msisdn are replaced with "0" to form the local cell
			// number that the subscriber tables are keyed by, so "99123" becomes "0123". Later
			// queries rebuild the same value inline instead of reusing this variable.
			String cellno = "0"+msisdn.substring(2);
			
			logger.info("processMoRequest() correlationId: " + correlationId
					+ " msisdn: " + msisdn + " shortcode: " + shortcode
					+ "\n serviceId:" + serviceId + "inMessageText"
					+ inMessageText);

			// A missing or non-numeric property throws here, before the receive_sms_log insert, so
			// such a request is neither logged to the table nor answered.
			int SUB_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("SUB_SERVICE_ID"));
			int UNSUB_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("UNSUB_SERVICE_ID"));
			int HELP_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("HELP_SERVICE_ID"));
			int MENU_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("MENU_SERVICE_ID"));
			logger.info(SUB_SERVICE_ID + " " + UNSUB_SERVICE_ID + " "
					+ HELP_SERVICE_ID + " " + MENU_SERVICE_ID);
			// log the received SMS
			DBHelper.getInstance()
					.executeDml(
							"Insert into  receive_sms_log values (null,now(),?,?,?,?,?) ",
							conn, msisdn, shortcode, serviceId, correlationId,
							inMessageText);

			// A service id that matches none of the four configured ids falls through all
			// branches, leaving only the log row.
			if (serviceId == SUB_SERVICE_ID) {
				// implies-------------------------------SMS>>>>> SUBSCRIPTION
				// request...................................................................................

				HashMap<String, String> callbackParameter = new HashMap<String, String>();
				Date dt = new Date();
				// The request id is the current time in epoch milliseconds as a string, because
				// the callback handler parses the requestid entry with Long.valueOf.
				String requestId = String.valueOf(dt.getTime());

				callbackParameter.put("cId", String.valueOf(correlationId));
				callbackParameter.put("from", "SMS");
				callbackParameter.put("serviceId", String.valueOf(serviceId));
				callbackParameter.put("requestid", requestId);
				callbackParameter.put("msisdn", msisdn);

				// Only a row with status above 0 counts as subscribed. A row with status 0 is
				// handled by the insert's duplicate-key update further down.
				Map<String, Object> subRow = DBHelper.getInstance().firstRow("select * from subscriber" + " where cellno=? " + " and status > 0", conn, "0" + msisdn.substring(2));
				if (subRow != null) {

					String messageText = ConfigurationLoader.getProperty("Already_Sub");
					logger.info("sending MT requestid: " + requestId
							+ " msisdn: " + msisdn);
					CPAMain.getInstance()
							.getMessageSender()
							.sendReply(messageText, shortcode,
									correlationId, false, 0, callbackParameter);

				} else {
					// CHECK UNSUBSCRIBER RECORD FOR REJOIN/SUBSCRIBE THE USER
					Map<String, Object> unsubRow = DBHelper.getInstance().firstRow("select * from subscriber_unsub" + " where cellno=? ", conn, "0" + msisdn.substring(2));
					// The subscriber_unsub table may hold several rows for one cellno, so the
					// insert copies only the newest one (highest id), with a fresh sub_dt and
					// last_call_dt and is_active set to 1.
					if (unsubRow != null) {
						DBHelper						
								.getInstance()
								.executeDml("insert into subscriber (cellno,sub_dt,lang,last_call_dt,is_active,sub_from, sub_name,crop_focus_id,location_id,crop_mix,channel, dial_count, crop_rates_id, alerts_type) "
								+ "select cellno,now(),lang,now(),1,'SMS', sub_name,crop_focus_id,location_id,crop_mix,channel, dial_count, crop_rates_id, alerts_type "
								+ "from subscriber_unsub where cellno =? "
								+ "order by id desc limit 1",
										conn, "0" + msisdn.substring(2));

						String messageText = ConfigurationLoader.getProperty("SUB_SUCCESS_SMS");
						logger.info("sending MT requestid: " + requestId
								+ " msisdn: " + msisdn);
						CPAMain.getInstance()
								.getMessageSender()
								.sendReply(messageText, shortcode,
										correlationId, false, 0,
										callbackParameter);						
					} else {
						
						String messageText = "";
						/**
						 * for default channel BOTH
						 */
						String channel = "BOTH";
						// The value -100 marks "no location", but it is overwritten at once by the
						// region map's value. It therefore only matters if the map itself returns
						// -100.
						Integer locationId = -100;
						locationId = subscriberRegionLocationStatus.getLocationId();                                                            
                        // get default focus crop location wise

						Integer defaultFocusCropId = getCropIdLocationWise(locationId,cellno, conn);

						// Both tests compare the same value with -100, so the branch runs exactly
						// when a location was found, and the reply names that location and its
						// crop.
						if (!locationId.equals(-100) && !(locationId == -100)) {
							String defaultFocusCropName = getCropName(defaultFocusCropId, conn, cellno);
                           String locationName = getLocationName(locationId, conn, cellno);                                                                        		 
                   		  messageText = ConfigurationLoader.getProperty("SUB_SMS_1")
								+ locationName + " "+ ConfigurationLoader.getProperty("SUB_SMS_2")
								+ defaultFocusCropName +" "+ ConfigurationLoader.getProperty("SUB_SMS_3");
						} else {
							// Without a location, the fixed no-location text is sent. The
							// subscriber row is still inserted, with location_id set to -100.
							messageText = ConfigurationLoader.getProperty("SUB_SMS_FOR_NO_LOCATION");
							logger.info(cellno + "_LOCATION_NOT_FOUND");
						}

						final String defaultCropRatesId = ConfigurationLoader.getProperty("DEFAULT_CROPS_RATES_ID");
						final String defaultMorningEveningAlertType = ConfigurationLoader.getProperty("DEFAULT_MORNING_EVENING_ALERT_TYPE");
						
						
						// On a duplicate cellno (a row with status 0) only last_call_dt, is_active
						// and status are updated, so the row is subscribed again and keeps its
						// other values.
						String query = "INSERT INTO `telenor_agri`.`subscriber` (`cellno`, `sub_dt`, "
								+ "`lang`, `last_call_dt`, `is_active`, `sub_from`, `last_billed_date`, "
								+ "`expiry_date`, `charging_attempt`, `charging_dt`, `response`, "
								+ "`sub_name`, `crop_focus_id`, `location_id`, `crop_mix`, "
								+ "`channel`,  dial_count, crop_rates_id, alerts_type ) "
								+ "VALUES (?,NOW(), '2', NOW(), 1, 'SMS', NOW(), NOW(), '0', NOW(), 'OK', 'zamendar_sahab',"
								+ " ?, ?," + "'wheat',?, 0, "
								+ defaultCropRatesId 
								+ ", " + defaultMorningEveningAlertType 
								+ ") ON DUPLICATE KEY UPDATE last_call_dt=now(), is_active=1, status=1";
						// The arguments bind, in order, to the four placeholders: cellno,
						// crop_focus_id, location_id and channel. The crop rates id and alert type
						// are concatenated into the SQL text instead.
						DBHelper.getInstance().executeDml(query, conn, "0"+ msisdn.substring(2), defaultFocusCropId, 
								locationId, channel);
						// A profile is created with fixed default values. If a profile for the
						// cellno already exists, only gender is set to 1, so its other fields are
						// kept.
						query = "INSERT INTO `telenor_agri`.`user_profile` (`cellno`, `gender`, "
								+ "`occupation`, `village`, `land_size`, `land_unit`, `comment`, `dt`) "
								+ "VALUES (?, '1', 'Farmer', ' Chak Default', '1', 'Qilla', 'Default', NOW())"
								+ " ON DUPLICATE KEY UPDATE gender=1;";
						DBHelper.getInstance().executeDml(query, conn, "0"+ msisdn.substring(2));
					    logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);						
						// The reply is sent only after both inserts succeed. If either throws,
						// control jumps to the outer catch and no message is sent.
						CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode,correlationId, false, 0,callbackParameter);
					} // ELSE
				}

			} else if (serviceId == UNSUB_SERVICE_ID) {
				
				// Only rows with is_active TRUE are copied, so the number of inserted rows tells
				// whether the number was actively subscribed.
				String query = "insert into subscriber_unsub ( cellno, sub_dt, unsub_dt, lang, last_call_dt, is_active, sub_from, last_billed_date, "
						+ "expiry_date, charging_attempt, charging_dt, response, sub_name, crop_focus_id, location_id, crop_mix, channel, dial_count, unsub_from, crop_rates_id, alerts_type )"
						+ "select cellno, sub_dt, NOW(), lang, last_call_dt, is_active, sub_from, last_billed_date, "
						+ "expiry_date, charging_attempt, charging_dt, response, sub_name, crop_focus_id, location_id, crop_mix, channel, dial_count, 'SMS', crop_rates_id, alerts_type from subscriber "
						+ "where cellno = ? AND is_active = TRUE";
				
				Integer rs = DBHelper.getInstance().executeDml(query, conn, "0" + msisdn.substring(2));
				
				// The deletes run only after the copy inserted at least one row, so a subscriber
				// row is never removed without its archive copy.
				if (rs > 0) {
						//Delete From Subscriber table 
						DBHelper.getInstance().executeDml("Delete from subscriber where cellno=?", conn, "0" + msisdn.substring(2));
						//Delete From help table 
						DBHelper.getInstance().executeDml("DELETE from help_requests where cellno=?", conn, "0" + msisdn.substring(2));
						
						String messageText = ConfigurationLoader.getProperty("UNSUB_SMS");
							// This shorter sendReply form passes no callback map, so
							// SubscriptionRequestHandler gets no parameters for this reply.
							CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId);										
						//Logging UNSUB Details
						logger.info("0" + msisdn.substring(2) + " unsub successfully ");
						
						// The SIP record uses the caller's Calendar time, not the current time.
						CPAMain.getInstance().getSipLogger().log(serviceId, msisdn, SmsReceiver.SIP_ACTION_UNSUBSCRIPTION,
								cal.getTime(), SmsReceiver.SIP_RESPONSE_SUCCESS, correlationId);
					} else {
						 // A number without an active row receives the NOT_SUBSCRIBED text and is
						 // recorded with the already-done response.
						 String messageText = ConfigurationLoader.getProperty("NOT_SUBSCRIBED");
						 CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId);
                        logger.info("Un-Subscription failed, because not valid subscriber :  cellno 0" + msisdn.substring(2));
						CPAMain.getInstance().getSipLogger().log(serviceId, msisdn, SmsReceiver.SIP_ACTION_UNSUBSCRIPTION,
								cal.getTime(), SmsReceiver.SIP_RESPONSE_ALREADY_DONE, correlationId);
					}
		
			} else if (serviceId == HELP_SERVICE_ID) {
				HashMap<String, String> callbackParameter = new HashMap<String, String>();
				Date dt = new Date();
				String requestId = String.valueOf(dt.getTime());

				callbackParameter.put("cId", String.valueOf(correlationId));
				callbackParameter.put("from", "SMS");
				callbackParameter.put("serviceId", String.valueOf(serviceId));
				callbackParameter.put("requestid", requestId);
				callbackParameter.put("msisdn", msisdn);

				String messageText = ConfigurationLoader.getProperty("HELP_SMS");
				logger.info("sending MT requestid: " + requestId + " msisdn: "	+ msisdn);
				CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode,correlationId, false, 0, callbackParameter);

			} else if (serviceId == MENU_SERVICE_ID) {
				HashMap<String, String> callbackParameter = new HashMap<String, String>();
				Date dt = new Date();
				String requestId = String.valueOf(dt.getTime());

				callbackParameter.put("cId", String.valueOf(correlationId));
				callbackParameter.put("from", "SMS");
				callbackParameter.put("serviceId", String.valueOf(serviceId));
				callbackParameter.put("requestid", requestId);
				callbackParameter.put("msisdn", msisdn);

				String messageText = ConfigurationLoader.getProperty("MENU_SMS");
				logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
				CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId, false, 0, callbackParameter);

			}
			
		} catch (Exception e) {
			// Every failure, whether configuration, database or sending, ends here. It is logged
			// and not rethrown, so the caller cannot tell success from failure.
			logger.error("Exception in processMoRequest ", e);
		}

	}

	private Integer getNewSubLocationId(String cellno, Connection conn) {

		Integer locationId = -100;
		String query = "SELECT * FROM telenor_user_base_location WHERE cellno = ? LIMIT 1";
		Map<String, Object> telenorBaseUserSingleRecord = null;

		try {

			telenorBaseUserSingleRecord = DBHelper.getInstance().firstRow(query, conn, cellno);

			if (telenorBaseUserSingleRecord != null) {
				logger.info("cellno: " + cellno + ", id:" + telenorBaseUserSingleRecord.get("id") + ", location_id:" + telenorBaseUserSingleRecord.get("location_id") + ", location_name:" + telenorBaseUserSingleRecord.get("location_name"));
				locationId =  (Integer) telenorBaseUserSingleRecord.get("location_id");
			} else {
				logger.info(cellno + "_RECORD_NOT_FOUND");
			}

		} catch (DatabaseException e) {
			logger.error("DatabaseException", e);
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return locationId;
	}

	/**
	 * Returns the crop's SMS text. A missing row or any exception yields "", so the subscribe
	 * message never contains the word "null".
	 */
	private String getCropName(Integer defaultFocusCropId, Connection conn, String cellno) {

		String defaultFocusCropName = "";
		String query = "SELECT crop_sms_text FROM crops WHERE id = ? LIMIT 1";
		
		try {
			defaultFocusCropName = (String) DBHelper.getInstance().singleResult(query, conn, defaultFocusCropId);
			if (defaultFocusCropName == null) {
				logger.error(cellno + "_CROP_NOT_FOUND");
				defaultFocusCropName = "";
			}

		} catch (DatabaseException e) {
			logger.error("DatabaseException", e);
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return defaultFocusCropName;
	}

	/**
	 * Same pattern as getCropName but for the location's SMS text. A missing row or any exception
	 * also gives "".
	 */
	private String getLocationName(Integer locationId, Connection conn,	String cellno) {
		String locationCropName = "";
		String query = "SELECT location_sms_text FROM location WHERE id = ? LIMIT 1";
		
		try {
			locationCropName = (String) DBHelper.getInstance().singleResult(query, conn, locationId);
			
			if (locationCropName == null) {
				logger.error(cellno + "_LOCATION_NOT_FOUND");
				locationCropName = "";
			}

		} catch (DatabaseException e) {		
			logger.error("DatabaseException", e);
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return locationCropName;
	}

	/**
	 * The configured default stays when the location has no row or no crop, or the query throws
	 * DatabaseException; otherwise the location's crop replaces it. A missing or non-numeric
	 * DEFAULT_FOCUS_CROP_ID throws before any subscriber insert.
	 */
	private Integer getCropIdLocationWise(Integer locationId,String cellno, Connection conn) {
		String query = "SELECT crop_id FROM location WHERE id = ?";
		Integer defaultFocusCropId = Integer.valueOf(ConfigurationLoader.getProperty("DEFAULT_FOCUS_CROP_ID"));

		try {
			// The cast to Integer throws ClassCastException if the column comes back as another
			// type. That exception is not a DatabaseException, so it reaches processSubMoRequest's
			// catch and no subscriber row is written.
			Integer cropId = (Integer) DBHelper.getInstance().singleResult(query,conn,locationId);
			if (cropId != null) {
				defaultFocusCropId = cropId;
			}
		} catch (DatabaseException e) {
			logger.error(cellno + " Exception", e);
		}
		return defaultFocusCropId;
	}

}
