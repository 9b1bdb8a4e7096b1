/*
 * Handles one MO message by choosing a branch from its service id. Subscribe and unsubscribe
 * requests call a remote HTTP API and reply with configured texts. Help and menu requests read the
 * subscriber's province from the slave database, reply, and bump daily usage counters in the
 * master database. Every message that completes without an exception is then written to
 * receive_sms_log. Replies and SIP entries go through CPAMain's shared objects, so CPAMain.init
 * must have run first.
 */
package com.zalnevia.cpa;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.HexCodeHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import uk.co.planetbeyond.cpaserver.mo.CpaMessage;

public class SmsSubReceiver{
	private static Logger logger=Logger.getLogger(SmsSubReceiver.class);

	/**
	 * Method for processing MoRequests
	 * @param cpaMessage
	 */
	public void processSubMoRequest(CpaMessage cpaMessage,Calendar cal) 
	{
		Connection slaveDBConn	  = null;
		Connection masterDBConn	  = null;	
		try
		{
			logger.info("In processMoRequest ");
			int correlationId = cpaMessage.getCorrelationId();
			String msisdn = cpaMessage.getMsisdn();
			String shortcode = cpaMessage.getShortcode();
			int serviceId = cpaMessage.getServiceId();
			String inMessageText = cpaMessage.getText();
			// Drops the first two characters of the msisdn and prefixes "0", so "55123456" becomes
			// "0123456"; an msisdn shorter than two characters throws and ends in the catch below.
			String cellno = "0" + msisdn.substring(2);
			
			// Both connections are opened for every message and closed in finally whichever path
			// runs; the slave connection only serves province reads, and the master connection
			// only serves writes.
			slaveDBConn = DBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("slave.db.url"), ConfigurationLoader.getProperty("slave.db.user"), ConfigurationLoader.getProperty("slave.db.password"));
			masterDBConn = DBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("master.db.url"), ConfigurationLoader.getProperty("master.db.user"), ConfigurationLoader.getProperty("master.db.password"));
			String subUnsubMode = ConfigurationLoader.getProperty("DEFAULT_PROFILE_SUB_UNSUB_MODE");
			String province = null;

			// All four ids must be numeric in configuration, or Integer.valueOf throws before any
			// branch runs; if two ids are equal, the earlier branch in the chain below wins.
			int subServiceId = Integer.valueOf(ConfigurationLoader.getProperty("SUB_SERVICE_ID"));
			int unsubServiceId = Integer.valueOf(ConfigurationLoader.getProperty("UNSUB_SERVICE_ID"));
			int HelpServiceId = Integer.valueOf(ConfigurationLoader.getProperty("HELP_SERVICE_ID"));
			int MenuServiceId = Integer.valueOf(ConfigurationLoader.getProperty("MENU_SERVICE_ID"));
			
			logger.debug("cellno: "+cellno+  "sub srvc_id: " + subServiceId + ", unsub srvc_id: " + unsubServiceId + ", help srvc_id: " + HelpServiceId + ", menu srvc_id: " + MenuServiceId + ", correlationId: " + correlationId + ", msisdn: " + msisdn + ", shortcode: " + shortcode + ", serviceId:"+ serviceId +", inMessageText" + inMessageText);
			if (serviceId == subServiceId) {
				// These parameters tie the reply's callback to this request: correlation id,
				// source "SMS", service id, a millisecond-timestamp request id and the original
				// msisdn.
				HashMap<String, String> callbackParameter = new HashMap<>();
				Date dt = new Date();
				String requestId = String.valueOf(dt.getTime());
				callbackParameter.put("cId", String.valueOf(correlationId));
				callbackParameter.put("from","SMS");
				callbackParameter.put("serviceId",String.valueOf(serviceId));
				callbackParameter.put("requestid", requestId);
				callbackParameter.put("msisdn", msisdn);
				JSONObject details = null ;
				HexCodeHelper helper = new HexCodeHelper();
				// The subscribe API is called with the local cellno, not the msisdn, and with the
				// configured default mode.
				String url = ConfigurationLoader.getProperty("HOST_URL") + ConfigurationLoader.getProperty("URL_FOR_SUBSCRIBE_USER")  + "?cellno=" + cellno + "&subMode=" + subUnsubMode;
				
				details = helper.sendGetRequest(url);
				logger.info("Details - " + details.toString());
				
				// Status is compared as the string "100". Any other value only logs the API
				// message and sends no reply. A missing Status throws a NullPointerException,
				// which the outer catch logs.
				if(details.get("Status").equals("100")) {
						logger.info("Values - " + details.get("IS_SUB"));
						// IS_SUB selects the reply: "Y" gets Already_Sub and "R" gets
						// SUB_SUCCESS_SMS. Anything else is a new subscriber, whose province,
						// district and srvc_id must all be present in the response.
						if(details.get("IS_SUB").equals("Y")) {
							logger.info("Already Subscriber");
							String messageText = ConfigurationLoader.getProperty("Already_Sub");
							logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
							
							CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId, false, 0, callbackParameter);
						} else if (details.get("IS_SUB").equals("R")){
							logger.info("Returning Subscriber");
							logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
							CPAMain.getInstance().getMessageSender().sendReply(ConfigurationLoader.getProperty("SUB_SUCCESS_SMS"), shortcode, correlationId, false, 0, callbackParameter);
						} else {
							logger.info("New Subscriber");
							province = details.get("province").toString();
							String district = details.get("district").toString();
							String srvc_id = details.get("srvc_id").toString();
							// Only "gb" and "punjab" get a reply; any other province sends nothing
							// but is still written to receive_sms_log below.
							if (province.equals("gb")) {
								CPAMain.getInstance().getMessageSender().sendReply(ConfigurationLoader.getProperty("SUB_SUCCESS_SMS"), shortcode, correlationId, false, 0, callbackParameter);
							} else if(province.equals("punjab")) {
								String smsTextSubConfirmation = "";
								if(district.equals("unknown")) {
									smsTextSubConfirmation = ConfigurationLoader.getProperty("SUB_SMS_FOR_NO_LOCATION");
									logger.info(cellno + "_LOCATION_NOT_FOUND");
								} else {
									// substring(0, 1) + substring(1) rebuilds the same string, so
									// "abc" becomes "a" + "bc"; an empty district or srvc_id makes
									// substring(0, 1) throw.
									smsTextSubConfirmation = ConfigurationLoader.getProperty("SUB_SMS_1") + district.substring(0, 1) + district.substring(1) + " " + ConfigurationLoader.getProperty("SUB_SMS_2") + srvc_id.substring(0, 1) + srvc_id.substring(1) + " " + ConfigurationLoader.getProperty("SUB_SMS_3"); 
								}
								CPAMain.getInstance().getMessageSender().sendReply(smsTextSubConfirmation, shortcode, correlationId, false, 0, callbackParameter);
							}
						}
					
				} else {
					logger.info("Values - " + details.get("message"));
				}
			}
			else if(serviceId == unsubServiceId) {
				
				JSONObject details = null ;
				HexCodeHelper helper = new HexCodeHelper();
				String url = ConfigurationLoader.getProperty("HOST_URL") + ConfigurationLoader.getProperty("URL_FOR_UNSUBSCRIBE_USER") + "?cellno=" + cellno + "&unSubMode=" + subUnsubMode;
				
				details = helper.sendGetRequest(url);
				logger.info("Details - " + details.toString());
				
				Object check = null;
				if(details.get("Status").equals("100")) {
					// json-simple parses whole numbers as Long, so this cast holds for an integer
					// responseCode; a missing key gives null, and longValue() then throws.
					Long respCode = (Long)details.get("responseCode");
					if(respCode.longValue() == 100L) {
						// check defaults to the empty string, so a response without IS_SUB is
						// treated as a successful unsubscribe rather than "not subscribed".
						check = "";
						if(details.containsKey("IS_SUB")) {
							check = details.get("IS_SUB").toString();
						}
						
						if(check.equals("N")) {
							String messageText = ConfigurationLoader.getProperty("NOT_SUBSCRIBED");
							CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId);
							
							logger.info("Un-Subscription failed, because not valid subscriber :  cellno 0"+ msisdn.substring(2));
							// The SIP entry is dated seven days ahead from cal. The not-subscribed
							// case and both failure paths log SIP_RESPONSE_ALREADY_DONE; only the
							// success path logs SIP_RESPONSE_SUCCESS.
							CPAMain.getInstance().getSipLogger().log(serviceId, msisdn, SmsReceiver.SIP_ACTION_UNSUBSCRIPTION, cal.getTime(), SmsReceiver.SIP_RESPONSE_ALREADY_DONE, correlationId);
						} else {
							String messageText = ConfigurationLoader.getProperty("UNSUB_SMS");
							CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId);
							logger.info("0" + msisdn.substring(2) + " unsub successful, confirmation SMS sent...");
							CPAMain.getInstance().getSipLogger().log(serviceId, msisdn, SmsReceiver.SIP_ACTION_UNSUBSCRIPTION, cal.getTime(), SmsReceiver.SIP_RESPONSE_SUCCESS, correlationId);
							
							
							logger.info("cellno:" + cellno + ", has been unsubscribed from service");
							
						}
					} else {
						String messageText = ConfigurationLoader.getProperty("UNSUB_FAILURE_SMS");
						CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId);
						logger.info("Un-Subscription failed, because Something went wrong in un sub Api :  cellno 0" + msisdn.substring(2));
						CPAMain.getInstance().getSipLogger().log(serviceId, msisdn, SmsReceiver.SIP_ACTION_UNSUBSCRIPTION, cal.getTime(), SmsReceiver.SIP_RESPONSE_ALREADY_DONE, correlationId);
					}
				} else {
					// A Status other than "100" takes the same path as a bad responseCode: the
					// UNSUB_FAILURE_SMS reply and an ALREADY_DONE SIP entry.
					logger.info("Exception in Api calling - " + details.get("message"));
					String messageText = ConfigurationLoader.getProperty("UNSUB_FAILURE_SMS");
					CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId);
					logger.info("Un-Subscription failed, because Something went wrong on server :  cellno 0" + msisdn.substring(2));
					CPAMain.getInstance().getSipLogger().log(serviceId, msisdn, SmsReceiver.SIP_ACTION_UNSUBSCRIPTION, cal.getTime(), SmsReceiver.SIP_RESPONSE_ALREADY_DONE, correlationId);
				}
			}
			else if(serviceId == HelpServiceId) {
				// The IF over COUNT(*) yields an empty string when no subscriber row matches, so
				// an unknown cellno only logs "province NOT found" and gets no reply.
				province = DBHelper.getInstance().singleResult("SELECT if(count(*) > 0, province, '') as province from subscriber where cellno = ?", slaveDBConn, new Object[] {cellno}).toString();
				if(province != null && province.length() > 0) {
					HashMap<String, String> callbackParameter = new HashMap<>();
					Date dt = new Date();
					String requestId = String.valueOf(dt.getTime());
					callbackParameter.put("cId", String.valueOf(correlationId));
					callbackParameter.put("from","SMS");
					callbackParameter.put("serviceId",String.valueOf(serviceId));
					callbackParameter.put("requestid", requestId);
					callbackParameter.put("msisdn", msisdn);
					// Any province other than "punjab", compared without case, gets the GB text;
					// an empty or missing configured text sends nothing and skips the usage
					// update.
					String messageText = province.equalsIgnoreCase("punjab") ? ConfigurationLoader.getProperty("HELP_SMS") : ConfigurationLoader.getProperty("GB_HELP_SMS");
					if(messageText != null && messageText.length() > 0) {
						logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
						CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId, false, 0, callbackParameter);
						
						// Upserts today's usage row. The first help or menu SMS of the day inserts
						// mo_sms = 1 and mt_sms = 1, and each later one adds 1 to both, so 2 and 2
						// become 3 and 3. The INSERT ... SELECT writes nothing if the subscriber
						// row is missing.
						DBHelper.getInstance().executeDml("INSERT INTO sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) SELECT cellno, CURDATE(), last_sub_dt, 0, 0, 1, 1, 0, ? FROM subscriber WHERE cellno=? ON DUPLICATE KEY UPDATE mo_sms = IFNULL(mo_sms, 0) + 1, mt_sms = IFNULL(mt_sms, 0) + 1", masterDBConn, new Object[]{(province != null && !province.equals("") ? province : null), cellno});
					} else {
						logger.error("cellno: " + cellno + ", help request, help sms NOT found...");
					}
				} else {
					logger.info("cellno: " + cellno + ", help request, subscriber province NOT found...");
				}
			} else if(serviceId == MenuServiceId) {
				province = DBHelper.getInstance().singleResult("SELECT if(count(*) > 0, province, '') as province from subscriber where cellno = ?", slaveDBConn, new Object[] {cellno}).toString();
				if(province != null && province.length() > 0) {
					HashMap<String, String> callbackParameter = new HashMap<>();
					Date dt = new Date();
					String requestId = String.valueOf(dt.getTime());
					callbackParameter.put("cId", String.valueOf(correlationId));
					callbackParameter.put("from","SMS");
					callbackParameter.put("serviceId",String.valueOf(serviceId));
					callbackParameter.put("requestid", requestId);
					callbackParameter.put("msisdn", msisdn);
					String messageText = province.equalsIgnoreCase("punjab") ? ConfigurationLoader.getProperty("MENU_SMS") : ConfigurationLoader.getProperty("GB_MENU_SMS");
					if(messageText != null && messageText.length() > 0) {
						logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
						CPAMain.getInstance().getMessageSender().sendReply(messageText, shortcode, correlationId, false, 0, callbackParameter);

						DBHelper.getInstance().executeDml("INSERT INTO sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) SELECT cellno, CURDATE(), last_sub_dt, 0, 0, 1, 1, 0, ? FROM subscriber WHERE cellno=? ON DUPLICATE KEY UPDATE mo_sms = IFNULL(mo_sms, 0) + 1, mt_sms = IFNULL(mt_sms, 0) + 1", masterDBConn, new Object[]{(province != null && !province.equals("") ? province : null), cellno});
					} else {
						logger.error("cellno: " + cellno + ", menu request, menu sms NOT found...");
					}
				} else {
					logger.info("cellno: " + cellno + ", menu request, subscriber province NOT found...");
				}
			}
			else {
				logger.info("cellno: "+cellno+  ", sms received on OTHER cpa service id...");
				
				// Other service ids get no reply; the province is read only so that the log row
				// below can carry it.
				province = DBHelper.getInstance().singleResult("SELECT if(count(*) > 0, province, '') as province from subscriber where cellno = ?", slaveDBConn, new Object[] {cellno}).toString();
			}
			
			logger.info("cellno:" + cellno + ", province recieved:" + province );
			String pTemp = (province != null && !province.equals("") ? "'"+province+"'" : "null");
			logger.info("cellno:" + cellno + ", temp province recieved:" + pTemp );
			// Written after the branch's reply and other writes, so an exception in any branch
			// skips it. province is set only for a new subscriber in the subscribe branch and
			// stays null in the unsubscribe branch.
			DBHelper.getInstance().executeDml("Insert into  receive_sms_log (id, dt, msisdn, shortcode, serviceid, correlationid, msgdata, province) values (null,now(),?,?,?,?,?,?) ", masterDBConn, new Object[] {msisdn,shortcode,serviceId,correlationId,inMessageText,(province != null && !province.equals("") ? province : null)});
		}
		catch ( Exception e )
		{
			// Exceptions are logged, not rethrown, so any reply, SIP entry or database write
			// already made stays in place.
			logger.error("Exception in processMoRequest ", e);
		}
		finally
		{
			// Each close has its own try, so a failure closing the slave connection still lets the
			// master connection close.
			if ( slaveDBConn != null ) {
				try {
					slaveDBConn.close();
				} catch ( SQLException e ) {
					logger.error("SQLException closing slave db conn: ", e);
				}
			}
			
			if ( masterDBConn != null ) {
				try {
					masterDBConn.close();
				} catch ( SQLException e ) {
					logger.error("SQLException closing master db conn: ", e);
				}
			}
		}
	}
}
