/*
 * Handles one incoming SMS by comparing its service id with four configured ids: subscribe,
 * unsubscribe, help and menu. Every request is first written to receive_sms_log. The matching
 * branch then reads and changes subscriber tables on the caller's connection and replies through
 * the message sender held by CPAMain. Each msisdn has its first two characters replaced by a
 * leading zero to form the cellno key that all tables use. The private lookup helpers log database
 * failures and return a fallback value instead of throwing.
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

public class SmsSubReceiverGb {
	
private static Logger logger = Logger.getLogger(SmsSubReceiverGb.class);

	/**
	 * The caller owns conn and the region map, and the map's location id is read only for a
	 * first-time subscription. Any exception is logged and swallowed, so the caller gets no sign
	 * of failure. Statements that already ran before the exception keep their effect.
	 */
	public void processSubMoRequest(CpaMessage cpaMessage, Calendar cal, Connection conn,SubscriberRegionStatusMap subscriberRegionLocationStatus) {
		String query="";

		try {
			logger.info("In processMoRequest ");
			int correlationId = cpaMessage.getCorrelationId();
			String msisdn = cpaMessage.getMsisdn();
			String shortcode = cpaMessage.getShortcode();
			int serviceId = cpaMessage.getServiceId();
			String inMessageText = cpaMessage.getText();
			// Example: msisdn "923001234567" gives cellno "03001234567". An msisdn shorter than
			// two characters throws here, and the catch below only logs it.
			String cellno="0"+msisdn.substring(2);
			logger.info("processMoRequest() correlationId: " + correlationId
					+ " msisdn: " + msisdn + " shortcode: " + shortcode+"\n serviceId:"+serviceId+"inMessageText"+inMessageText);
			// All four ids are read and parsed on every call. If a property is missing or not
			// numeric, Integer.valueOf throws before the receive_sms_log insert, so nothing is
			// recorded for that message.
			int subServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("SUB_SERVICE_ID"));
			int unsubServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("UNSUB_SERVICE_ID"));
			int HelpServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("HELP_SERVICE_ID"));
			int MenuServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("MENU_SERVICE_ID"));
			logger.info(subServiceId+" "+unsubServiceId+" "+HelpServiceId+" "+MenuServiceId);
             //Insert this data in receive_sms_log
			 DBHelper.getInstance().executeDml("Insert into  receive_sms_log values (null,now(),?,?,?,?,?) " , conn, new Object[] { msisdn, shortcode ,serviceId, correlationId, inMessageText });			
			// The ids are tested in this order, so if two configured ids are equal only the first
			// matching branch runs. A service id that matches none of them gets the log row but no
			// reply.
			if (serviceId == subServiceId) {
				
				// This map goes with sendReply as callback data. requestid is the current epoch
				// time in milliseconds, so two requests in the same millisecond share an id.
				HashMap<String, String> callbackParameter = new HashMap<String, String>();
				Date dt = new Date();
				String requestId = String.valueOf(dt.getTime());
				callbackParameter.put("cId", String.valueOf(correlationId));
				callbackParameter.put("from", "SMS");
				callbackParameter.put("serviceId", String.valueOf(serviceId));
				callbackParameter.put("requestid", requestId);
				callbackParameter.put("msisdn", msisdn);
				//Check if this guy is already subscribed
				Map<String, Object> subRow = com.agiserver.helper.DBHelper
						.getInstance()
						.firstRow(
								"select * from subscriber where cellno=? and is_active=true",
								conn,
								new Object[] { "0" + msisdn.substring(2) });
				// An active row means the reply is Already_Sub and no table is changed.
				if (subRow != null) {
					// already subscribed message
					String messageText = ConfigurationLoader
							.getProperty("Already_Sub");
					logger.info("sending MT requestid: " + requestId
							+ " msisdn: " + msisdn);
					CPAMain.getInstance().getMessageSender().sendReply(
							messageText, shortcode, correlationId, false, 0,
							callbackParameter);
					
				} else {
			     //Check if this guy has unsubscribed once before,if yes, then resubscribe it with same parameters as before.
					Map<String, Object> unsubRow = com.agiserver.helper.DBHelper
							.getInstance()
							.firstRow(
									"select * from subscriber_unsub where cellno=? ",
									conn,
									new Object[] { "0" + msisdn.substring(2) });
					// The newest subscriber_unsub row (order by sub_dt desc limit 1) is copied
					// back into subscriber. It keeps its language, location, crops, channel, dial
					// count and alert type, while sub_dt and last_call_dt become now and sub_from
					// becomes SMS. The subscriber_unsub row itself is left in place.
					if (unsubRow != null) {
						query = "insert into subscriber( cellno, sub_dt, lang, last_call_dt, is_active, sub_from, sub_name, location_id, crop_mix, fruit_mix, channel, dial_count, alerts_type ) select cellno, now(), lang, now(), 1, 'SMS', sub_name, location_id, crop_mix, fruit_mix, channel, dial_count, alerts_type from subscriber_unsub where cellno =? order by sub_dt desc limit 1";
						com.agiserver.helper.DBHelper
								.getInstance().executeDml(query, conn,
										new Object[] { "0"+msisdn.substring(2)}).intValue();
						String messageText = ConfigurationLoader
								.getProperty("SUB_SUCCESS_SMS");
						logger.info("sending MT requestid: " + requestId
								+ " msisdn: " + msisdn);
						CPAMain.getInstance().getMessageSender().sendReply(
								messageText, shortcode, correlationId, false, 0,
								callbackParameter);
						

					} else {
					//First time subscription by this cellno						
						String messageText = "";
						String channel = "BOTH";//Default

						
						Integer locationId = null;
				        
						  
				         // The location for a new subscriber comes from the caller's region map,
				         // not from any stored row.
				         locationId=subscriberRegionLocationStatus.getLocationId(); 
				         
						// -100 marks a subscriber whose location is unknown
						if(locationId.equals(-100) || locationId==-100)
						{
							messageText=ConfigurationLoader.getProperty("SUB_SMS_FOR_NO_LOCATION");
							logger.info(cellno+"_LOCATION_NOT_FOUND");
						}
						else
						{
							// getLocationName returns an empty string when no row is found or a
							// query fails. The reply then joins SUB_SMS_1 straight to the space
							// and SUB_SMS_2.
							String locationName = getLocationName(locationId, conn, cellno);
							messageText = ConfigurationLoader.getProperty("SUB_SMS_1") +
									locationName
									+ " " + ConfigurationLoader.getProperty("SUB_SMS_2")
									+ ConfigurationLoader.getProperty("SUB_SMS_3");
						}
						
					
						String defaultMorningEveningAlertType=ConfigurationLoader.getProperty("DEFAULT_MORNING_EVENING_ALERT_TYPE");
							// The alert type property is spliced into the statement text rather
							// than bound, so it must hold a value valid as an SQL literal there.
							// On a duplicate key (an inactive row) only last_call_dt and is_active
							// change, so the row is active again and its other fields stay as they
							// were.
							query = "insert into subscriber( cellno, sub_dt, lang, last_call_dt, is_active, sub_from, sub_name, location_id, crop_mix, fruit_mix, channel, dial_count, alerts_type ) VALUES ( ?, now(), '1', NOW(), 1, 'SMS', 'zamendar_sahab', ?, '', '', ?, 1, "+defaultMorningEveningAlertType+") ON DUPLICATE KEY UPDATE last_call_dt=now(), is_active=1";

						
						// Parameters bind in order: cellno, then locationId, then channel "BOTH".
						// A locationId of -100 is stored as it is, just like a known one.
						com.agiserver.helper.DBHelper.getInstance()
									.executeDml(
										query,
										conn,
										new Object[] { "0"+msisdn.substring(2),locationId,channel});


						// Creates a default profile row. If the cellno already has one, only
						// gender is set to 1 and the rest of the existing profile is kept.
						query="INSERT INTO `user_profile` (`cellno`, `gender`, `occupation`, `village`, `land_size`, `land_unit`, `comment`, `dt`) VALUES (?, '1', 'Farmer', ' Chak Default', '1', 'Qilla', 'Default', NOW()) ON DUPLICATE KEY UPDATE gender=1;";
						com.agiserver.helper.DBHelper.getInstance()
								.executeDml(
										query,
										conn,
										new Object[] { "0"+msisdn.substring(2)});
						
						   logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
						   // The welcome reply is sent only after both inserts succeed. If either
						   // throws, control jumps to the catch and no reply goes out.
						   CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId, false, 0, callbackParameter);

					}
				}
				
			} 
				else if (serviceId == unsubServiceId) {
					// Move the active subscriber into subscriber_unsub; no row means not subscribed
					query = "insert into subscriber_unsub ( cellno, sub_dt, unsub_dt, lang, last_call_dt, is_active, sub_from, last_billed_date, expiry_date, charging_attempt, charging_dt, response, sub_name, location_id, crop_mix, fruit_mix, channel, dial_count, unsub_from, crop_rates_id, alerts_type )select cellno, sub_dt, NOW(), lang, last_call_dt, is_active, sub_from, last_billed_date, expiry_date, charging_attempt, charging_dt, response, sub_name, location_id, crop_mix, fruit_mix, channel, dial_count, 'SMS', crop_rates_id, alerts_type from subscriber where cellno = ? AND is_active = TRUE";
					// rs counts the rows copied from active subscriber rows. Zero means the number
					// had no active subscription.
					Integer rs=DBHelper.getInstance().executeDml(query,conn,new Object[]{"0"+msisdn.substring(2)});
					// The copy must run before the delete, or the subscriber data would be lost.
					// The delete matches on cellno alone, so it also removes inactive rows for
					// that number, and help_requests rows go with them.
					if (rs> 0) {
						// Delete him from subscriber
						DBHelper.getInstance().executeDml("Delete from subscriber where cellno=?",conn,new Object[]{"0"+msisdn.substring(2)});
                        //Also, Delete him from help_requests
						DBHelper.getInstance().executeDml("DELETE from help_requests where cellno=?",conn,new Object[]{"0"+msisdn.substring(2)});                        
						// Unlike the other branches, this uses the three-argument sendReply, which
						// passes no callback map.
						String messageText=ConfigurationLoader.getProperty("UNSUB_SMS");
						CPAMain.getInstance().getMessageSender().sendReply(
								messageText, shortcode, correlationId);
						logger.info("0"+ msisdn.substring(2)
								+ " unsub successfully ");
						// The logged time comes from the caller's cal, not from the moment of
						// processing.
						CPAMain.getInstance().getSipLogger().log(
								serviceId,
								msisdn,
								SmsReceiver.SIP_ACTION_UNSUBSCRIPTION,
								cal.getTime(),
								SmsReceiver.SIP_RESPONSE_SUCCESS, correlationId);
					} else {
						
						// A failed unsubscribe is recorded in the SIP log with
						// SIP_RESPONSE_ALREADY_DONE rather than as an error.
						String messageText=ConfigurationLoader.getProperty("NOT_SUBSCRIBED");
						CPAMain.getInstance().getMessageSender().sendReply(
								messageText, shortcode, correlationId);
						logger.info("Un-Subscription failed, because not valid subscriber :  cellno 0"+msisdn.substring(2));
						CPAMain.getInstance().getSipLogger().log(
								serviceId,
								msisdn,
								SmsReceiver.SIP_ACTION_UNSUBSCRIPTION,
								cal.getTime(),
								SmsReceiver.SIP_RESPONSE_ALREADY_DONE, correlationId);
					}
				}
				//Help service
				else if (serviceId == HelpServiceId) {
					
					// Builds the same callback map as the subscribe branch. The reply is the fixed
					// HELP_SMS text, and no table is touched beyond the receive log.
					HashMap<String, String> callbackParameter = new HashMap<String, String>();
					Date dt = new Date();
					String requestId = String.valueOf(dt.getTime());
					callbackParameter.put("cId", String.valueOf(correlationId));
					callbackParameter.put("from", "SMS");
					callbackParameter.put("serviceId", String.valueOf(serviceId));
					callbackParameter.put("requestid", requestId);
					callbackParameter.put("msisdn", msisdn);
					
						String messageText = ConfigurationLoader
								.getProperty("HELP_SMS");
						logger.info("sending MT requestid: " + requestId
								+ " msisdn: " + msisdn);
						CPAMain.getInstance().getMessageSender().sendReply(
								messageText, shortcode, correlationId, false, 0,
								callbackParameter);
						
					}
					
				//Menu service
				else if (serviceId == MenuServiceId) {
					
					// Works like the help branch but sends the MENU_SMS text.
					HashMap<String, String> callbackParameter = new HashMap<String, String>();
					Date dt = new Date();
					String requestId = String.valueOf(dt.getTime());
					callbackParameter.put("cId", String.valueOf(correlationId));
					callbackParameter.put("from", "SMS");
					callbackParameter.put("serviceId", String.valueOf(serviceId));
					callbackParameter.put("requestid", requestId);
					callbackParameter.put("msisdn", msisdn);
					
						String messageText = ConfigurationLoader
								.getProperty("MENU_SMS");
						logger.info("sending MT requestid: " + requestId
								+ " msisdn: " + msisdn);
						CPAMain.getInstance().getMessageSender().sendReply(
								messageText, shortcode, correlationId, false, 0,
								callbackParameter);
						
					}
		} catch (Exception e) {
			// The log text names processMoRequest, so search for that string when tracing these
			// errors.
			logger.error("Exception in processMoRequest ", e);
		}

	}
	
	/**
	 * Returns crops.crop_sms_text for the id. It falls back to an empty string when no row
	 * matches, and keeps the empty start value when any exception is caught. cellno is used only
	 * to tag the log line.
	 */
	private String getCropName(Integer defaultFocusCropId,
		Connection conn, String cellno) {
		String defaultFocusCropName = "";
		String query = "SELECT crop_sms_text FROM crops WHERE id = ? LIMIT 1";
		try {
			defaultFocusCropName = (String) DBHelper.getInstance()
					.singleResult(query, conn,
							new Object[] { defaultFocusCropId });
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
	 * Returns location.location_sms_text for the id, with the same empty-string fallbacks as
	 * getCropName. The variable name says crop, but the value read is the location text.
	 */
	private String getLocationName(Integer locationId,
			Connection conn, String cellno) {
			String locationCropName = "";
			String query = "SELECT location_sms_text FROM location WHERE id = ? LIMIT 1";
			try {
				locationCropName = (String) DBHelper.getInstance()
						.singleResult(query, conn,
								new Object[] { locationId });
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
	 * Starts from DEFAULT_FOCUS_CROP_ID and replaces it with location.crop_id. Only a
	 * DatabaseException keeps the default. A config value that fails to parse, or a result that is
	 * not an Integer, throws to the caller, because the parse runs outside the try and only
	 * DatabaseException is caught.
	 */
	private Integer getCropIdLocationWise(Integer locationId, String cellno,
			Connection conn) {
		String query = "SELECT crop_id FROM location WHERE id = ?";
		Integer defaultFocusCropId = Integer.valueOf(ConfigurationLoader
				.getProperty("DEFAULT_FOCUS_CROP_ID"));
		try {
			defaultFocusCropId = (Integer) DBHelper.getInstance().singleResult(
					query, conn, new Object[] { locationId });
		} catch (DatabaseException e) {
			logger.error(cellno + " Exception", e);
		}
		return defaultFocusCropId;
	}
}
