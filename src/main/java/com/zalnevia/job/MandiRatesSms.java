/*
 * Runs as a Quartz job that texts today's mandi crop rates to subscribers and records in send_sms
 * how each row was handled. createMandiRatesSendSmsQuery queues rows: it copies every active
 * subscriber with a crop and location into send_sms with status -100 and counts them in
 * service_usage_stats. sendSMStosubscibers later takes up to one configured batch of those rows,
 * loads today's rates and the name, unit and mandi lookups, builds one text per row and sends it
 * over HTTP. It then marks each handled row 100 or 50 in a single JDBC batch. A static
 * AtomicBoolean keeps sends to one at a time across all instances.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.SMSHelperWithoutUtf;
import com.zalnevia.models.Rates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Instances carry no state of their own: the running flag and the query string are static, so
 * every instance created by execute shares them.
 */
public class MandiRatesSms implements Job {

	private static Logger logger = Logger.getLogger(MandiRatesSms.class);

	/**
	 * Shared by sendSMStosubscibers and the loaders it calls, which the running flag keeps to one
	 * run at a time; each assigns it right before using it. createMandiRatesSendSmsQuery, which can
	 * run beside them, keeps its own.
	 */
	private static String query = null ;

	// To check whether sendSMStoSubscribers() allready running by any other thread or function execution OR not.
	private static final AtomicBoolean isSendSMStosubscibersInstanceRunning = new AtomicBoolean(false);

	/**
	 * Builds a fresh MandiRatesSms and hands it, with the Quartz context, to the SchedulerClass
	 * constructor; any exception there is logged and not rethrown to Quartz.
	 */
	@Override
	public void execute(JobExecutionContext context) {
		Object obj = null;
		try
		{
			obj = new MandiRatesSms();
			SchedulerClass sc = new SchedulerClass(context, obj);
			logger.info(sc.getClass().getName()); 
		}
		catch(Exception e)
		{
			logger.error("execute() : ", e);
		}		
	}

	/**
	 * Returns the pending send_sms rows for this run, or null when none match or the query fails,
	 * so callers test only for null or empty.
	 */
	private List<Map<String, Object>> getSubscribersList(Connection conn) {
		List<Map<String, Object>> rs = null;
		
		try {
			// Selects only today's rows of the mandi-rates service type that still have status
			// -100, oldest id first, capped at TOTAL_SMS_IN_ONE_GO. Rows the sender marks 100 or
			// 50 drop out, so each run takes the next slice; with a cap of 500 and 1200 pending
			// rows, three runs clear the day.
			query = "SELECT id, cellno, crop_rates_id, location_id FROM send_sms WHERE status = -100 and type = " + ConfigurationLoader.getProperty("SERVICE_ID_MANDI_RATES") +" and date(dt) = curdate() order by id limit " + ConfigurationLoader.getProperty("TOTAL_SMS_IN_ONE_GO");
			
			rs = DBHelper.getInstance().query(query, conn);
			if (rs.size() > 0) {
				logger.info("getSubscribersList() - :  total subscribers : " + rs.size());
				return rs;
			} else {
				logger.error("getSubscribersList() - :  subscribers not found, can't create job");
				return null;
			}
		} catch (DatabaseException e) {
			logger.error("DatabaseException -- getSubscribersList() -- : ", e);
			return null;
		} catch (Exception e) {
			logger.error("Exception -- getSubscribersList() -- : ", e);
			return null;
		} 
	}

	/**
	 * Maps each mandi_items id to its item_name_urdu_hex text, used as the crop name in the
	 * message header. Returns null on an empty table or any failure, including a
	 * ClassCastException when a driver value is not an Integer or String.
	 */
	private HashMap<Integer, String> getCropsNameUrduHex(Connection conn)
	{
		HashMap<Integer, String> cropsUrduHexNamesMap = new HashMap<Integer, String>();
		query = "SELECT id, item_name_urdu_hex FROM mandi_items order by id";

		try {
			List<Map<String, Object>> cropsRS = null;
			cropsRS = DBHelper.getInstance().query(query, conn);
			if (cropsRS.size() > 0)
			{
				logger.info("content_FOUND");
				for (Map<String, Object> cropSingleRecord : cropsRS)
				{
					Integer cropId = (Integer) cropSingleRecord.get("id");
					String cropNameHexUrdu = (String) cropSingleRecord.get("item_name_urdu_hex");
					cropsUrduHexNamesMap.put(cropId, cropNameHexUrdu);
				}
				return cropsUrduHexNamesMap;
			}
			else
			{
				logger.warn("content_NOT_found");
				cropsRS=null;
				return null;
			}
		}
		catch (DatabaseException e)
		{
			logger.error("DatabaseException : ", e);
			return null;
		}
		catch (Exception e)
		{
			logger.error("Exception : ", e);
			return null;
		}
	}

	/**
	 * Maps each location id to location_sms_text_urdu, the place name written first into the
	 * message; null means empty table or failure.
	 */
	private HashMap<Integer, String> getLocationsNameUrduHex(Connection conn) {
		HashMap<Integer, String> locationsUrduHexNamesMap = new HashMap<Integer, String>();
		query = "SELECT id, location_sms_text_urdu FROM location order by id";

		try {
			List<Map<String, Object>> locationsRS = null;
			locationsRS = DBHelper.getInstance().query(query, conn);
			if (locationsRS.size() > 0) {
				logger.info("content_FOUND");
				for (Map<String, Object> locationSingleRecord : locationsRS) {
					Integer locationId = (Integer) locationSingleRecord.get("id");
					String locationNameHexUrdu= (String) locationSingleRecord.get("location_sms_text_urdu");
					locationsUrduHexNamesMap.put(locationId, locationNameHexUrdu);
				}
				return locationsUrduHexNamesMap;
			} else {
				logger.warn("content_NOT_found");
				return null;
			}
		} catch (DatabaseException e) {
			logger.error("DatabaseException : ", e);
			return null;
		} catch (Exception e) {
			logger.error("Exception : ", e);
			return null;
		} 
	}
	
	/**
	 * Maps each mandi id to mandi_name_urdu_hex, which opens every rate line of the message; null
	 * means empty table or failure.
	 */
	private HashMap<Integer, String> getMandisNamesUrduHex(Connection conn) {
		HashMap<Integer, String> mandisUrduHexNames = new HashMap<Integer, String>();
		query = "SELECT id, mandi_name_urdu_hex FROM mandi order by id";

		try {
			List<Map<String, Object>> mandisRS = null;
			mandisRS = DBHelper.getInstance().query(query, conn);
			if (mandisRS.size() > 0) {
				logger.info("content_FOUND");
				for (Map<String, Object> mandiSingleRecord : mandisRS) {
					Integer mandiId = (Integer) mandiSingleRecord.get("id");
					String mandiNamesUrduHex= (String) mandiSingleRecord.get("mandi_name_urdu_hex");
					mandisUrduHexNames.put(mandiId, mandiNamesUrduHex);
				}
				return mandisUrduHexNames;
			} else {
				logger.warn("content_NOT_found");
				return null;
			}
		} catch (DatabaseException e) {
			logger.error("DatabaseException : ", e);
			return null;
		} catch (Exception e) {
			logger.error("Exception : ", e);
			return null;
		} 
	}
	
	/**
	 * Groups mandi ids under their location id so the text builder can walk every mandi in a
	 * subscriber's location. The query has no ORDER BY, so list order, and thus the order of rate
	 * lines in the SMS, follows whatever order the database returns.
	 */
	private HashMap<Integer, List<Integer>> getLocationIdtoMandiIdsListMap(Connection conn) {
		HashMap<Integer, List<Integer>> locationIdtoMandiIdsListMap = new HashMap<Integer, List<Integer>>();
		query = "SELECT id, location_id FROM mandi";

		try {
			List<Map<String, Object>> locationsRS = null;
			locationsRS = DBHelper.getInstance().query(query, conn);
			if (locationsRS.size() > 0) {
				logger.info("content_FOUND");	
				for (Map<String, Object> locationSingleRecord : locationsRS) {
					Integer mandiId = (Integer) locationSingleRecord.get("id");
					Integer locationId = (Integer) locationSingleRecord.get("location_id");
					// Creates the list on the first mandi seen for a location; rows (mandi 4,
					// location 2) then (mandi 9, location 2) give {2=[4, 9]}.
					List<Integer> mandiIdsList = locationIdtoMandiIdsListMap.get(locationId);
					if(mandiIdsList == null)
					{
						// first time add
						mandiIdsList = new ArrayList<Integer>();
						locationIdtoMandiIdsListMap.put(locationId, mandiIdsList);
					}
					mandiIdsList.add(mandiId);
				}
				return locationIdtoMandiIdsListMap;
			} else {
				logger.warn("content_NOT_found");
				locationsRS = null;
				return null;
			}
		} catch (DatabaseException e) {
			logger.error("DatabaseException : ", e);
			return null;
		} catch (Exception e) {
			logger.error("Exception : ", e);
			return null;
		} 
	}

	// Get today's mandi rates
	private Map<String, Rates> getTodaysMandiRatesList(Connection conn) {
		// Reads today's complete rate rows from mandi_rates_local and indexes them by crop,
		// location and mandi; returns null when there are none or the read fails, which makes
		// sendSMStosubscibers stop the whole run.
		List<Map<String, Object>> todaysMandiRatesList = null;
		try {
			// Query for getting all crop rates for today
			query = "SELECT crop_id_local, mandi_id_local, location_id, price_unit, minimum_price, maximum_price "
					+ "FROM mandi_rates_local "
					+ "WHERE DATE(request_date_time_local) = CURDATE() "
					+ "AND crop_id_local IS NOT NULL "
					+ "AND mandi_id_local IS NOT NULL "
					+ "AND location_id IS NOT NULL "
					+ "AND price_unit IS NOT NULL "
					+ "AND minimum_price IS NOT NULL "
					+ "AND maximum_price IS NOT NULL";

			todaysMandiRatesList = DBHelper.getInstance().query(query, conn);

			if (todaysMandiRatesList.size() > 0) {
				Map<String, Rates> cropLocationRatesMap = new HashMap<String, Rates>();

				logger.info("total_mandi_rates_records : " + todaysMandiRatesList.size());

				// loop for getting all records of crop rates for today
				for (Map<String, Object> rateRecord : todaysMandiRatesList) {
					// The casts need the driver to hand back Integer for the ids and Double for
					// the prices; any other type throws ClassCastException, and the outer catch
					// then returns null.
					Integer recordCropId = (Integer) rateRecord.get("crop_id_local");
					Integer recordlocationId = (Integer) rateRecord.get("location_id");
					Integer recordmandiId = (Integer) rateRecord.get("mandi_id_local");
					Double recordMinPrice= (Double) rateRecord.get("minimum_price");
					Double recordMaxPrice = (Double) rateRecord.get("maximum_price");
					String recordPriceUnit = (String) rateRecord.get("price_unit");

					// creating rate object to store value against multiple keys in rate map
					Rates currentRates = new Rates();
					currentRates.setMinRate(recordMinPrice);
					currentRates.setMaxRate(recordMaxPrice);
					currentRates.setUnit(recordPriceUnit);
					// make rate map key like crop-loction-mandi
					String cropLocationMandiRatesMapKey = recordCropId.toString() + "-" + recordlocationId.toString() + "-" + recordmandiId.toString();
					// Key joins the three ids with dashes, so crop 7, location 3, mandi 12 gives
					// "7-3-12". Two rows with the same three ids keep only the later one in the
					// map.
					cropLocationRatesMap.put(cropLocationMandiRatesMapKey,currentRates);
				}
				return cropLocationRatesMap;
			} else {
				logger.error("No_mandi_rates_records_");
				return null;
			}
		} catch (DatabaseException e) {
			logger.error("DatabaseException -- : ", e);
			return null;
		} catch (Exception e) {
			logger.error("Exception -- : ", e);
			return null;
		}
	}
	
	// Create mandi rates text
	private String constructSmsText(String msisdn, Integer mandiCropId, Integer locationId, Map<String, Rates> mandiRatesMap, HashMap<Integer, List<Integer>> locationIdtoMandiIdsListMap, 
			HashMap<Integer, String> cropsNamesMapUrdu, HashMap<Integer, String> locationsNamesMapUrdu,
			HashMap<Integer, String> mandisUrduHexNames, HashMap<Integer, String> cropsPriceUnitUrduHexMap)
	{
		            
		// Header alternates the four configured text pieces with location name, crop name and crop
		// price unit, then ends with %0D%0A, a percent-encoded CR LF. A missing map entry is
		// concatenated as the text null.
		String smsText = 			
				ConfigurationLoader.getProperty("MANDI_RATES_INFO_SMS_1")
				+ locationsNamesMapUrdu.get(locationId)
				+ ConfigurationLoader.getProperty("MANDI_RATES_INFO_SMS_2")
				+ cropsNamesMapUrdu.get(mandiCropId)
				+ ConfigurationLoader.getProperty("MANDI_RATES_INFO_SMS_3")
				+ cropsPriceUnitUrduHexMap.get(mandiCropId)
				+ ConfigurationLoader.getProperty("MANDI_RATES_INFO_SMS_4") + "%0D%0A";

		// Status -100 means rates not available for mandi ids for particular location id
		Integer ratesAvailabilityStatus = -100;

		// Get mandi ids for particular location id
		for (int i = 0; i < locationIdtoMandiIdsListMap.get(locationId).size(); i++) {
			// If the location has no mandi at all, the get above is null and this loop throws a
			// NullPointerException, which the caller's per-subscriber catch logs, leaving that
			// send_sms row unchanged.
			Integer mandiId = locationIdtoMandiIdsListMap.get(locationId).get(i);

			// Check locationId, mandiId and cropId combination which matches with map key
			String cropLocationMandiRatesMapKey = mandiCropId.toString() + "-" + locationId.toString() + "-"
					+ mandiId.toString();

			logger.info("+++ check key : " + cropLocationMandiRatesMapKey);

			// The key is built the same way as in getTodaysMandiRatesList; a mandi without a rate
			// today adds no line, and any single match switches the status to 100.
			if (mandiRatesMap.get(cropLocationMandiRatesMapKey) != null) {
				ratesAvailabilityStatus = 100;
				Rates rate = mandiRatesMap.get(cropLocationMandiRatesMapKey);
				// Each matched mandi adds a line of name, min and max joined by "+" and "+-+",
				// where "+" is a URL-encoded space. A min of 120.0 and max of 150.0 become
				// "name+120.0+-+150.0%0D%0A".
				String minRate = rate.getMinRate().toString();
				String maxRate = rate.getMaxRate().toString();

				// Add rates strings to smsText
				smsText = smsText + mandisUrduHexNames.get(mandiId) + "+"
						+ minRate + "+-+" + maxRate + "%0D%0A";
			} else {
				logger.debug("rate_not_available_for  crop:" + mandiCropId + " location:" + locationId + " mandi:" + mandiId);
			}
		}

		// Returns null when no mandi in the location had a rate for this crop, so no header-only
		// SMS is sent; the caller marks that row 50.
		if(ratesAvailabilityStatus == -100)
		{
			logger.warn("todays_rates_not_available_for  msisdn : " + msisdn + " crop:" + mandiCropId + " location:" + locationId);
			smsText = null;
		}
		else
		{
			// log smsText
			logger.debug("msisdn : " + msisdn + ",\t\tsmsText : " + smsText);
		}
		return smsText;
	}

	/**
	 * Loads the batch and all lookups in order, stopping at the first that comes back null or
	 * empty, and only then builds texts and sends. Each step's elapsed time is logged in
	 * milliseconds. When another call is already running it only logs and returns, without
	 * touching the database.
	 */
	public void sendSMStosubscibers()
	{
		// Nano time for calculate time taken by batch job
		long time1 = System.nanoTime(), time2 = 0;
		double timeDiff = 0;

		logger.info("start point 0 *********sendSMStosubscibers_level_1");
		// compareAndSet lets exactly one caller move the flag from false to true; concurrent
		// callers see true and take the else branch.
		if(isSendSMStosubscibersInstanceRunning.compareAndSet(false, true))
		{
			logger.info("sendSMStosubscibers_level_2");
			Connection conn = null;
			try
			{
				logger.info("sendSMStosubscibers_level_3");
				String url = ConfigurationLoader.getProperty("db.url");
				String user = ConfigurationLoader.getProperty("db.user");
				String password = ConfigurationLoader.getProperty("db.password");
				conn = DBConnectionManager.getInstance().getConnection(url, user, password);
				
				logger.info("sendSMStosubscibers_level_4"+"_____"+conn.toString());

				// Get send_sms list, limited to the batch size in the conf file
				List<Map<String, Object>> subscribers = getSubscribersList(conn);

				// Elapsed time is nanoseconds divided by 1,000,000, so 2,500,000 ns logs as 2.5
				// ms; time1 is reset so each log covers only the step before it.
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("getSubscribersList********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Check send_sms list null or empty or size value zero
				if (subscribers == null || subscribers.isEmpty() || subscribers.size() <= 0)
				{
					// Each early return resets the flag and closes the connection, and the finally
					// block does both again; closing a JDBC connection that is already closed has
					// no effect.
					logger.warn("sendSMStosubscibers__subscribers_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}

				// Create map for today's mandi rates crop and location wise
				Map<String, Rates> todaysMandiRatesCropNLocationWiseMap = getTodaysMandiRatesList(conn);
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("getTodaysMandiRatesList********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Check today's mandi rates map null or empty or size value zero
				if (todaysMandiRatesCropNLocationWiseMap == null
						|| todaysMandiRatesCropNLocationWiseMap.isEmpty()
						|| todaysMandiRatesCropNLocationWiseMap.size() <= 0)
				{
					logger.warn("sendSMStosubscibers__todaysMandiRatesList_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag 
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}

				// Create map having crop id as key and crop name as string
				HashMap<Integer, String> cropsNamesMapUrdu = getCropsNameUrduHex(conn);
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("cropsNamesMapUrdu********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Check map null or empty or size value zero
				if (cropsNamesMapUrdu == null
						|| cropsNamesMapUrdu.isEmpty()
						|| cropsNamesMapUrdu.size() <= 0 )
				{
					logger.warn("sendSMStosubscibers__getCropsNameUrduHex_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}

				// Create map having location id as key and location name as string
				HashMap<Integer, String> locationsNamesMapUrdu = getLocationsNameUrduHex(conn);   
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("locationsNamesMapUrdu********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );
				
				// Check map null or empty or size value zero
				if (locationsNamesMapUrdu == null
						|| locationsNamesMapUrdu.isEmpty()
						|| locationsNamesMapUrdu.size() <= 0)
				{
					logger.warn("sendSMStosubscibers__getLocationsNameUrduHex_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}

				// Create map having mandi id as key and mandi name as string
				HashMap<Integer, String> mandisUrduHexNamesMaps = getMandisNamesUrduHex(conn);
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("mandisUrduHexNamesMaps********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Check map null or empty or size value zero
				if (mandisUrduHexNamesMaps == null
						|| mandisUrduHexNamesMaps.isEmpty()
						|| mandisUrduHexNamesMaps.size() <= 0)
				{
					logger.warn("sendSMStosubscibers__getMandisNamesUrduHex_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}
				
				// Create map having <location_id, List of <mandi_id>>
				HashMap<Integer, List<Integer>> locationIdtoMandiIdsListMap = getLocationIdtoMandiIdsListMap(conn);
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("locationIdtoMandiIdsListMap********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Check map null or empty or size value zero
				if (locationIdtoMandiIdsListMap == null
						|| locationIdtoMandiIdsListMap.isEmpty()
						|| locationIdtoMandiIdsListMap.size() <= 0)
				{
					logger.warn("sendSMStosubscibers__getLocationIdtoMandiIdsListMap_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}
				
				// Create map having crop id as key and price unit as string
				HashMap<Integer, String> cropsPriceUnitUrduHexMap = getCropsPriceUnitUrduHex(conn);
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("cropsNamesMapUrdu********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Check map null or empty or size value zero
				if (cropsPriceUnitUrduHexMap == null
						|| cropsPriceUnitUrduHexMap.isEmpty()
						|| cropsPriceUnitUrduHexMap.size() <= 0 )
				{
					logger.warn("sendSMStosubscibers__getCropsNameUrduHex_NOT_found");
					// Close isSendSMStosubscibersInstanceRunning flag
					isSendSMStosubscibersInstanceRunning.set(false);
					// Close connection
					conn.close();
					return;
				}

				// Status updates for this batch are only queued on this Statement; none reach the
				// database until executeBatch after the loop.
				Statement insertST = conn.createStatement();

				String msisdn = null;

				// Extract getted send_sms records (msisdn in our case) from list one by one.
				for (Map<String, Object> subscriber : subscribers)
				{
					try
					{
						logger.debug("sendSMStosubscibers__cellno : " + subscriber.get("cellno"));

						// send_sms ids, location_id and crop_rates_id are cast to Integer and
						// cellno to String; a mismatch throws into the per-subscriber catch and
						// the row keeps status -100.
						Integer id = (Integer) subscriber.get("id");
						msisdn = (String) subscriber.get("cellno");
						Integer locationId = (Integer) subscriber.get("location_id");
						Integer mandiCropId = (Integer) subscriber.get("crop_rates_id");

						// Rows with location -100 are skipped without any update, so they stay at
						// -100 and are fetched again by later runs that day.
						if (locationId == -100)
						{
							logger.info("cellno__location_not_available_____" + msisdn);
							continue;
						}

						// All lookup maps are passed in so constructSmsText reads no database; a
						// null result means no rate matched.
						String smsText  = constructSmsText(msisdn, mandiCropId, locationId, todaysMandiRatesCropNLocationWiseMap, locationIdtoMandiIdsListMap, cropsNamesMapUrdu, locationsNamesMapUrdu,
								mandisUrduHexNamesMaps, cropsPriceUnitUrduHexMap);

						logger.debug("sendSMStosubscibers__cellno : " + msisdn + ", send_sms_id : " + id + ", location_id : " +locationId + ", crop_focus_id : " + mandiCropId + ", full text  : " + smsText);
						logger.info("sendSMStosubscibers__cellno : " + msisdn + ", send_sms_id : " + id + ", location_id : " +locationId + ", crop_focus_id : " + mandiCropId);

						if (smsText != null)
						{
							// An empty text is handled like a null one: the row is marked 50 and
							// nothing is sent.
							if(smsText.equals(""))
							{
								logger.warn("sms_NOT_sent_text_NOT_constructed : id # " + id + " msisdn : " + msisdn);
			
								//update flag in send_sms 
								//status 50 for text_communication_not_available_for_content
								query = "update send_sms set status = 50, send_dt = NOW()  WHERE id = " + id; 
								insertST.addBatch(query);
			
								continue;
							}
							else
							{
								String smsUrl = ConfigurationLoader.getProperty("SMS_URL");
								String from = ConfigurationLoader.getProperty("SHORTCODE");
								String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
								
								logger.info("cellno : " + msisdn + " -- smstext : " + smsText);

								try
								{
									// The gateway URL, short code and SMSC all come from
									// configuration on every row; an exception here skips the
									// status update so the row is retried later.
									SMSHelperWithoutUtf.sendSMS(smsUrl, msisdn, from, smsc, smsText);
								}
								catch (Exception e)
								{
									logger.error("Exception__while_calling_kannel" + subscriber.get("cellno") + " -- : ", e);
									// Not sent: the row stays at -100 for a later run.
									continue;
								}

								// Status 100 is queued only after sendSMS returned without
								// throwing.
								query = "update send_sms set status = 100, send_dt = NOW()  WHERE id = " + id; 
								insertST.addBatch(query);
							}
						}
						else
						{
							logger.warn("sms_NOT_sent_text_NOT_constructed : id # " + id + " msisdn : " + msisdn);

							//update flag in send_sms 
							//status 50 for text_communication_not_available_for_content
							query = "update send_sms set status = 50, send_dt = NOW()  WHERE id = " + id; 
							insertST.addBatch(query);

							logger.warn("null_text___sms_NOT_sent_text_NOT_constructed : id # " + id + " msisdn : " + msisdn);
						}
					}
					catch (Exception e)
					{
						// Catching here keeps one bad row from stopping the others; the failed row
						// gets no queued update.
						logger.error("Exception__inside_for___sendSMStosubscibers()___" + subscriber.get("cellno") + " -- : ", e);
					}
				}

				// All queued updates (100 or 50 per row) are written together by the executeBatch
				// call below.
				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("sms_sent to all********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );

				// Execute the batch of all above status updates in send_sms
				insertST.executeBatch();

				time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("after executeBatch********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );
			}
			catch (Exception e)
			{
				logger.error("Exception -- sendSMStosubscibers() -- : ", e);
			}
			finally
			{
				// Runs on every path that passed compareAndSet, including early returns and
				// exceptions, so the flag cannot stay true after a run ends.
				isSendSMStosubscibersInstanceRunning.set(false);
				try
				{
					if (conn != null)
					{
						conn.close();
						logger.info("***********connection closed in finally***********");
					}
					time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("finally********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );
				}
				catch (SQLException e)
				{
					logger.error("SQLException_in_finally", e);
				}
			}

			time2 = System.nanoTime(); timeDiff = ((time2-time1) / 1000000.0); time1=time2;  logger.info("the end********Alpha_thread_id :" + Thread.currentThread().getId()+ "    time:"+ timeDiff + " ********" );
		}
		else
		{
			logger.info("MandiRatesSmsContent_isSendSMStosubscibersInstanceRunning_true_already_running");
		}
	}

	/**
	 * Fills send_sms for the day; sendSMStosubscibers only finds rows inserted with today's dt and
	 * status -100. It opens and closes its own connection and does not use the running flag, so it
	 * can overlap a send run.
	 */
	public void createMandiRatesSendSmsQuery()
	{
		Connection conn = null;
		try
		{
			String url = ConfigurationLoader.getProperty("db.url");
			String user = ConfigurationLoader.getProperty("db.user");
			String password = ConfigurationLoader.getProperty("db.password");

			conn = DBConnectionManager.getInstance().getConnection(url, user, password);

			// Query for inserting (msisdn, listed services id ( CROP RATES ), current dt, status of processing ) into send_sms
			String query = "insert into send_sms (cellno, type, dt, status, crop_rates_id, location_id) select concat('92', substring(cellno,2)) as cellno, " + ConfigurationLoader.getProperty("SERVICE_ID_MANDI_RATES") 
					+ " , NOW(), -100, crop_rates_id, location_id from subscriber "
					+ "where is_active = TRUE AND location_id != -100 AND crop_rates_id !=-100 AND crop_rates_id IS NOT NULL AND location_id IS NOT NULL";
			// The insert rewrites cellno as 92 plus everything after its first character, so
			// "0123" becomes "92123"; crop and location are copied from subscriber and status
			// starts at -100.
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);

			// Query for inserting information about msisdn to which sms have been send into service_usage_stats
			query = "insert into service_usage_stats (cellno, dt, sms_sent) select cellno, curdate(), 1 from subscriber "
					+ "where is_active = TRUE AND channel IN ('SMS', 'BOTH') AND location_id != -100 AND crop_rates_id !=-100 AND crop_rates_id IS NOT NULL AND location_id IS NOT NULL ON DUPLICATE KEY UPDATE sms_sent=sms_sent+1";
			logger.info(query);
			// Adds one to sms_sent per subscriber for today through ON DUPLICATE KEY UPDATE, so
			// each call on the same day raises the count again. Unlike the send_sms insert, it
			// also requires channel SMS or BOTH.
			DBHelper.getInstance().executeDml(query, conn);
		}
		catch (DatabaseException e)
		{
			logger.error("DatabaseException -- sendTestSms() -- : ", e);
		}
		catch (Exception e) 
		{
			logger.error("Exception -- sendTestSms() -- : ", e);
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
					logger.info("***********connection closed in finally***********");
				}
			}
			catch (SQLException e)
			{
				logger.error("SQLException_in_finally", e);
			}
		}
	}

	/**
	 * Maps each mandi_items id to price_unit_urdu_hex, inserted after the crop name in the header;
	 * null means empty table or failure, which ends the send run.
	 */
	private HashMap<Integer, String> getCropsPriceUnitUrduHex(Connection conn)
	{
		HashMap<Integer, String> cropsPriceUnitUrduHexMap = new HashMap<Integer, String>();
		query = "SELECT id, price_unit_urdu_hex FROM mandi_items order by id";

		try {
			List<Map<String, Object>> cropsRS = null;
			cropsRS = DBHelper.getInstance().query(query, conn);
			if (cropsRS.size() > 0)
			{
				logger.info("content_FOUND");
				for (Map<String, Object> cropSingleRecord : cropsRS)
				{
					Integer cropId = (Integer) cropSingleRecord.get("id");
					String cropNameHexUrdu = (String) cropSingleRecord.get("price_unit_urdu_hex");
					cropsPriceUnitUrduHexMap.put(cropId, cropNameHexUrdu);
				}
				return cropsPriceUnitUrduHexMap;
			}
			else
			{
				logger.warn("content_NOT_found");
				cropsRS=null;
				return null;	
			}
		}
		catch (DatabaseException e)
		{
			logger.error("DatabaseException : ", e);
			return null;
		}
		catch (Exception e)
		{
			logger.error("Exception : ", e);
			return null;
		}
	}
}
