/*
 * Refreshes the stored weather forecast for one site per run. It logs the request in
 * site_update_log, posts the site's coordinates to a configured weather API and, on a valid reply,
 * writes one daily row and a configured number of hourly rows into aw_daily_weather inside one
 * BEGIN/COMMIT transaction. The JSON list is parsed into DailyWeatherBean objects, and icon codes
 * 0 and 44 are replaced with the last stored code for the same coordinates. The remaining days'
 * icons and file names are gathered by updateFutureDaysDetails, and an SMS text is assembled from
 * ordered aw_parts rows whose SQL templates are filled with those values, then hex-encoded. The
 * site row ends with status 100 on success or 200 on an invalid reply or any exception, and each
 * run is padded to at least THREAD_DELAY_VALUE milliseconds.
 */
package com.zalnevia.job;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.beans.DailyWeatherBean;
import com.zalnevia.beans.TempratureBean;
import com.zalnevia.beans.WeatherBean;
import com.zalnevia.common.HexCodeHelper;
import com.zalnevia.util.Utils;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * All statements, including the BEGIN, COMMIT and ROLLBACK sent as plain SQL, go through the one
 * Connection passed to the constructor, so they form a single transaction only on that connection.
 */
public class WeatherService implements Runnable
{

	private static final Logger logger = Logger.getLogger(WeatherService.class);
	/**
	 * Site values are read by key: id, lat, lng, province, district and tehsil; lat and lng also
	 * identify this site's rows in aw_daily_weather.
	 */
	private Map<String, String> siteData;
	Map<String, String> asciiWeekDaysName = new HashMap<>();
	Connection conn = null;
	
	/**
	 * Minimum length of one run in milliseconds, read once when the class loads; it is 1000 when
	 * the property is absent, and the finally block in run sleeps off whatever time remains.
	 */
	private static int threadDelay = Integer.parseInt(ConfigurationLoader.getProperty("THREAD_DELAY_VALUE", "1000"));

	public WeatherService(Map<String, String> siteData, Connection conn)
	{
		this.siteData = siteData;
		this.conn = conn;
	}

	/**
	 * The order of steps matters. The log row is inserted before the API call so its id can
	 * receive the reply afterwards, and parsing and icon fallback happen before the SMS and file
	 * names are built from them. The daily rows, hourly rows and site status are written between
	 * BEGIN and COMMIT so that a failure rolls them back together, while the final log update runs
	 * after COMMIT.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		logger.info("Run method start");
		long startTime = new Date().getTime();
		asciiWeekDaysName.put("monday", "&#1662;&#1740;&#1585;");
		asciiWeekDaysName.put("tuesday", "&#1605;&#1606;&#1711;&#1604;");
		asciiWeekDaysName.put("wednesday", "&#1576;&#1583;&#1726;");
		asciiWeekDaysName.put("thursday", "&#1580;&#1605;&#1593;&#1585;&#1575;&#1578;");
		asciiWeekDaysName.put("friday", "&#1580;&#1605;&#1593;&#1729;");
		asciiWeekDaysName.put("saturday", "&#1729;&#1601;&#1578;&#1729;");
		asciiWeekDaysName.put("sunday", "&#1575;&#1578;&#1608;&#1575;&#1585;");
		try
		{

			String url = ConfigurationLoader.getProperty("FETCH_WEATHER_URL");
			String query = "INSERT INTO site_update_log (site_id,lat,lng,request_url,request_dt, src) VALUES(?,?,?,?,NOW(), 'SCH')";// insert query to add site_update_log
			// The log row is inserted before any transaction, with request time NOW() and source
			// SCH, so it survives a later rollback.
			List<Object> l = DBHelper.getInstance().insert(query, conn, new Object[] { siteData.get("id"), siteData.get("lat"), siteData.get("lng"), url });// executing query
			// The first generated key is the new log row's id; it is turned into an int through
			// its string form, e.g. 5021L becomes 5021.
			int lastInsertionID = Long.valueOf(l.get(0) + "").intValue(); // last site_update_log record id

			logger.info("site log created, lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", url: "
					+ url + " , last inserted id - " + lastInsertionID);
			
			// The reply must hold STATUS and error at top level, because a missing key makes
			// toString throw; that lands in the catch block and marks the site failed.
			JSONObject apiData = HexCodeHelper.sendPost(url, siteData.get("lat"), siteData.get("lng"), siteData.get("id"));
			logger.debug("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", url: "
					+ url + " , json response from api: " + apiData.toString());// print the api response
			// Collects notes on replaced icon codes; it stays empty when no code is replaced.
			String comment = "";

			Integer responseStatus = Utils.getInteger(apiData.get("STATUS").toString());// get the api status 

			logger.info("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", url: " + url
					+ ", fetch data from json object...");
			// Only STATUS 200 together with error equal to the string false counts as valid; any
			// other reply takes the else branch, which opens no transaction.
			if (responseStatus == 200 && apiData.get("error").toString().equals("false"))// if api response status is valid
			{
				
				Map<String, String> weatherData = new HashMap<>();// initialize the response map
				weatherData.put("minTemp", "");
				weatherData.put("maxTemp", "");
				weatherData.put("iconCodeDay1", "");
				weatherData.put("iconCodeDay3", "");
				weatherData.put("iconCodeOfDay1", "");
				weatherData.put("iconCodeOfDay2", "");
				weatherData.put("iconCodeOfDay3", "");
				weatherData.put("minTempOfDay1", "");
				weatherData.put("minTempOfDay2", "");
				weatherData.put("minTempOfDay3", "");
				
				// readWeatherJson already fills a missing first-day maximum from the hourly
				// forecast. The list must hold at least six days, because indices 1 to 5 are read
				// below; a shorter list throws IndexOutOfBoundsException into the catch block.
				List<DailyWeatherBean> dailyWeatherList = readWeatherJson(apiData);// read weather details as per api response and store to list
				
				// Walks the same data.weather_details path as readWeatherJson to reach the raw
				// first list entry, whose temp object supplies minTemp exactly as the API sent it.
				JSONObject weatherDetails = (JSONObject) ((JSONObject) apiData.get("data")).get("weather_details");// get weather details object from the api fetch data
				JSONObject listDay1 = (JSONObject) ((JSONArray) weatherDetails.get("list")).get(0);// get day1 details
				
				DailyWeatherBean weatherDetailsOfDay1 = dailyWeatherList.get(1);
				DailyWeatherBean weatherDetailsOfDay2 = dailyWeatherList.get(2);
				DailyWeatherBean weatherDetailsOfDay3 = dailyWeatherList.get(3);
				DailyWeatherBean weatherDetailsOfDay4 = dailyWeatherList.get(4);
				DailyWeatherBean weatherDetailsOfDay5 = dailyWeatherList.get(5);
				
				// The hourly array must not be empty. Its first entry's time, in Unix seconds,
				// becomes the date key of the daily row, and its first HOURS_TO_SAVE_WEATHER
				// entries become hourly rows.
				JSONArray hourlyForecast = (JSONArray) weatherDetails.get("hourlyForecast");// get hourly forecast array from the weather details and store in JSONARRAY 
				
				String date = ((JSONObject) hourlyForecast.get(0)).get("time").toString();// get time of the first object from the array
				
				JSONObject tempDay1 = (JSONObject) listDay1.get("temp");// get day1 temp details from weather details
				
				weatherData.put("minTemp", tempDay1.get("min").toString());// get min temperature from weather details
				// A max present in the JSON is used as sent; otherwise getMaxTemp scans today's
				// hourly entries, e.g. temperatures 28.4, 31.7 and 30.1 give "31".
				weatherData.put("maxTemp", tempDay1.containsKey("max") ? tempDay1.get("max").toString() : getMaxTemp(hourlyForecast));// get max
																																		// temprature of
																																		// day1 from api
				weatherData.put("iconCodeDay1", dailyWeatherList.get(0).getWeatherBean().getIcon().toString());// icon code of today from api
				// The today slot takes list index 0 and iconCodeDay3 takes index 1; these two
				// become now_file_id and future_file_id of the daily row.
				weatherData.put("iconCodeDay3", dailyWeatherList.get(1).getWeatherBean().getIcon().toString());// icon code of day2 from api

				weatherData.put("iconCodeOfDay1", weatherDetailsOfDay1.getWeatherBean().getIcon().toString());// icon code of day1 from api
				weatherData.put("iconCodeOfDay2", weatherDetailsOfDay2.getWeatherBean().getIcon().toString());// icon code of day2 from api
				weatherData.put("iconCodeOfDay3", weatherDetailsOfDay3.getWeatherBean().getIcon().toString());// icon code of day3 from api

				// These are the dates of list indices 2, 3 and 4 as Unix-second strings, later
				// turned into weekday names for the SMS; they line up with iconCodeDay_2 to
				// iconCodeDay_4, which updateFutureDaysDetails reads from the same indices.
				String day3Date = weatherDetailsOfDay2.getDate();
				String day4Date = weatherDetailsOfDay3.getDate();
				String day5Date = weatherDetailsOfDay4.getDate();

				weatherData.put("minTempofDay1", weatherDetailsOfDay1.getTempratureBean().getMinimum());// minmum temprature of day1 from api
				weatherData.put("minTempofDay2", weatherDetailsOfDay2.getTempratureBean().getMinimum());// minmum temprature of day2 from api
				weatherData.put("minTempofDay3", weatherDetailsOfDay3.getTempratureBean().getMinimum());// minmum temprature of day3 from api

				logger.info("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", url: "
						+ url + ", update database as per api response...");
				
				// The transaction opens here, so every write up to COMMIT, including the hourly
				// rows and the site status, is undone by the ROLLBACK in the catch block.
				DBHelper.getInstance().executeDml("BEGIN", conn, new Object[] {});// begin db transaction
				
				String iconCode = "";
				// Icon codes 0 and 44 are not stored. Each such slot takes the code from the same
				// column of the newest aw_daily_weather row at these coordinates, or "1" when
				// there is none, and comment records the swap, e.g. "return icon code - 44 but we
				// use icon code - 12".
				if(weatherData.get("iconCodeDay1").equals("0") || weatherData.get("iconCodeDay1").equals("44")){
					iconCode = weatherData.get("iconCodeDay1");
					weatherData.put("iconCodeDay1", getPrevIconCode(conn, "now_file_id"));
					comment = comment + "Api response for day one return icon code - " + iconCode + " but we use icon code - " + weatherData.get("iconCodeDay1");
				}
				if(weatherData.get("iconCodeDay3").equals("0") || weatherData.get("iconCodeDay3").equals("44")){
					iconCode = weatherData.get("iconCodeDay3");
					weatherData.put("iconCodeDay3", getPrevIconCode(conn, "future_file_id"));
					comment = comment + " Api response for day three return icon code - " + iconCode + " but we use icon code - " + weatherData.get("iconCodeDay3");
				}
				if(weatherData.get("iconCodeOfDay1").equals("0") || weatherData.get("iconCodeOfDay1").equals("44")){
					iconCode = weatherData.get("iconCodeOfDay1");
					weatherData.put("iconCodeOfDay1", getPrevIconCode(conn, "day1_file_id"));
					comment = comment + "Api response for day one return icon code - " + iconCode + " but we use icon code - " + weatherData.get("iconCodeOfDay1");
				}//day1
				if(weatherData.get("iconCodeOfDay2").equals("0") || weatherData.get("iconCodeOfDay2").equals("44")){
					iconCode = weatherData.get("iconCodeOfDay2");
					weatherData.put("iconCodeOfDay2", getPrevIconCode(conn, "day2_file_id"));
					comment = comment + "Api response for day one return icon code - " + iconCode + " but we use icon code - " + weatherData.get("iconCodeOfDay2");
				}//day2
				if(weatherData.get("iconCodeOfDay3").equals("0") || weatherData.get("iconCodeOfDay3").equals("44")){
					iconCode = weatherData.get("iconCodeOfDay3");
					weatherData.put("iconCodeOfDay3", getPrevIconCode(conn, "day3_file_id"));
					comment = comment + "Api response for day one return icon code - " + iconCode + " but we use icon code - " + weatherData.get("iconCodeOfDay3");
				}//day3
				
				// Returns icon codes and file names for list indices 2 up to the last one, keyed
				// iconCodeDay_N and future_file_name_N. Keys for indices the list lacks are
				// absent, so get returns null and those columns are bound as null.
				Map<String, String> iconCodesDetailMap = updateFutureDaysDetails(dailyWeatherList, conn);

				// The SMS receives today's icon, the index-1 icon, the temperature range, and the
				// icons of indices 2 to 4 together with the dates that give their weekday names.
				weatherData.put("smstxt", generateSMS(conn, weatherData.get("minTemp"), weatherData.get("maxTemp"), weatherData.get("iconCodeDay1"),
						weatherData.get("iconCodeDay3"), iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("iconCodeDay_4"), day3Date, day4Date, day5Date));
				
				weatherData.put("hexSmsTxt", HexCodeHelper.getHexacode(weatherData.get("smstxt")));// calling static method of HexCodeHelper
																									// class to convert SMS to Hex SMS

				weatherData.put("nowFileName", getWeatherFileName(conn, weatherData.get("iconCodeDay1")));// set file name of today's icon from
																											// getWeatherFileName method

				weatherData.put("futureFileName", getWeatherFileName(conn, weatherData.get("iconCodeDay3")));// set file name of the future icon from
																												// getWeatherFileName method

				query = "SELECT id,aw_type FROM province WHERE `status` > 0 AND id =?"; // query to get province aw_type
				// aw_type stays an empty string when the province row is missing or its status is
				// not positive.
				Map<String, Object> result = DBHelper.getInstance().firstRow(query, conn, new Object[] { siteData.get("province") });// executing
																																		// select
																																		// query
				weatherData.put("aw_type", "");
				if (result != null)
				{
					weatherData.put("aw_type", result.get("aw_type").toString());
				}
				logger.info("Date valid - " + date);

				// Update-then-insert on the daily row, matched by the calendar date of the first
				// hourly time, hrs IS NULL and exact lat and lng. The parameters must match the
				// placeholders one to one, with date, lat and lng repeated at the end for the
				// WHERE clause.
				String updateQuery = "UPDATE aw_daily_weather SET date = DATE(FROM_UNIXTIME(?)),province=?,district=?,min_temp=?,max_temp=?,now_file_id=?,now_file_name=?,future_file_id=?,future_file_name=?,sms_text=?,hex_sms_text=?,aw_type=?,upload_dt=NOW(),status=?,tehsil=?,lat=?,lng=?,future_file_id_2=?,future_file_name_2=?,future_file_id_3=?,future_file_name_3=?,future_file_id_4=?,future_file_name_4=?,future_file_id_5=?,future_file_name_5=?,future_file_id_6=?,future_file_name_6=? WHERE date= DATE(FROM_UNIXTIME(?)) AND hrs IS NULL AND lat = ? AND lng=?";// query to update weather details as per api response

				Integer updateResult = DBHelper.getInstance().executeDml(
						updateQuery,
						conn,
						new Object[] { date, siteData.get("province"), siteData.get("district"), weatherData.get("minTemp"), weatherData.get("maxTemp"),
								weatherData.get("iconCodeDay1"), weatherData.get("nowFileName"), weatherData.get("iconCodeDay3"),
								weatherData.get("futureFileName"), weatherData.get("smstxt"), weatherData.get("hexSmsTxt"), weatherData.get("aw_type"),
								100, siteData.get("tehsil"), siteData.get("lat"), siteData.get("lng"), iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
								iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
								iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
								iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
								iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6"), date,
								siteData.get("lat"), siteData.get("lng") });// executing the update querry
				logger.info("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", url: " + url
						+ ", error: " + updateResult);

				// Zero rows from the update means no daily row exists yet for this date and place;
				// the insert binds the same values minus the trailing WHERE parameters, ending at
				// future_file_name_6.
				if (updateResult == 0) // if no date is updated, querry will insert new data for new date
				{
					String insertQuery = "INSERT INTO aw_daily_weather (date,province,district,min_temp,max_temp,now_file_id,now_file_name,future_file_id,future_file_name,sms_text,hex_sms_text,aw_type,upload_dt,STATUS,tehsil,lat,lng,future_file_id_2,future_file_name_2,future_file_id_3,future_file_name_3,future_file_id_4,future_file_name_4,future_file_id_5,future_file_name_5,future_file_id_6,future_file_name_6) VALUES (DATE(FROM_UNIXTIME(?)),?,?,?,?,?,?,?,?,?,?,?,NOW(),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					DBHelper.getInstance().insert(
							insertQuery,
							conn,
							new Object[] { date, siteData.get("province"), siteData.get("district"), weatherData.get("minTemp"),
									weatherData.get("maxTemp"), weatherData.get("iconCodeDay1"), weatherData.get("nowFileName"),
									weatherData.get("iconCodeDay3"), weatherData.get("futureFileName"), weatherData.get("smstxt"),
									weatherData.get("hexSmsTxt"), weatherData.get("aw_type"), 100, siteData.get("tehsil"),
									siteData.get("lat"), siteData.get("lng"), iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
									iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
									iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
									iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
									iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6") });
				}

				// The property must parse as an integer no larger than the hourly array's length,
				// or get(i) throws and the whole transaction is rolled back.
				String hoursToSaveWeather = ConfigurationLoader.getProperty("HOURS_TO_SAVE_WEATHER");
				addWeatherForNextHours(conn, hourlyForecast, Integer.parseInt(hoursToSaveWeather), weatherData, iconCodesDetailMap);// add
																																						// data
																																						// of
																																						// all
																																						// next
																																						// hours
				updateQuery = "UPDATE site SET status = 100,last_update_dt=NOW() WHERE id = ?";// query for update site status and last update
																								// date in site table
				DBHelper.getInstance().executeDml(updateQuery, conn, new Object[] { siteData.get("id") });// executing update query
				// The site status 100 written just before this is saved only together with the
				// weather rows.
				DBHelper.getInstance().executeDml("COMMIT", conn, new Object[] {});// commit the transaction

				// Runs after COMMIT, outside the transaction. It stores the raw API reply, the
				// final temperatures and icons, and any icon-substitution comment on the log row
				// created at the start.
				updateQuery = "UPDATE site_update_log SET response_dt = NOW(),response_txt=?,min_temp=?,max_temp=?,icon_code_d1=?,icon_code_d3=?,comment = ? WHERE id = ?";// update
																																																		// query
																																																		// to
																																																		// update
																																																		// log
																																																		// txt
																																																		// in
																																																		// site_update_log
																																																		// table
				DBHelper.getInstance().executeDml(updateQuery, conn,
						new Object[] { apiData.toString(), weatherData.get("minTemp"), weatherData.get("maxTemp"), weatherData.get("iconCodeDay1"),
								weatherData.get("iconCodeDay3"), comment, lastInsertionID });
			}
			else
			// if invalid response by api
			{
				// No transaction is open on this path, so these two updates take effect on their
				// own; the weather tables are untouched and the log row receives only the response
				// text.
				String updateSiteQuery = "UPDATE site SET status=200,last_update_dt=NOW() WHERE id =?";
				DBHelper.getInstance().executeDml(updateSiteQuery, conn, new Object[] { siteData.get("id") });
				logger.info("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", url: " + url
						+ "not a valid response from api, api_data: " + apiData);
				String updateQuery = "UPDATE site_update_log SET response_dt = NOW(),response_txt=? WHERE id = ?";
				DBHelper.getInstance().executeDml(updateQuery, conn, new Object[] { apiData.toString(), lastInsertionID });
			}
		}
		catch (Exception e)// catch any exception that came in between the process
		{
			// ROLLBACK is sent even when the failure came before BEGIN, and the site is then
			// marked 200. If either statement throws, the stack of the original exception e, not
			// of e1, is logged here, and the same trace is logged again below.
			try {
				DBHelper.getInstance().executeDml("ROLLBACK", conn, new Object[] {});
				String updateSiteQuery = "UPDATE site SET status=200,last_update_dt=NOW() WHERE id =?";
				DBHelper.getInstance().executeDml(updateSiteQuery, conn, new Object[] { siteData.get("id") });
			} catch (DatabaseException e1) {
				e1.printStackTrace();
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement element : e.getStackTrace()) {
					sb.append(element.toString());
					sb.append("\n");
				}
				logger.error("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", error: "
						+ sb);
			}
			String tName = Thread.currentThread().getName();
			logger.info("Thread name - " + tName);
			e.printStackTrace();
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement element : e.getStackTrace())
			{
				sb.append(element.toString());
				sb.append("\n");
			}
			logger.error("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id") + ", error: " + sb);
		} finally {
			// Pads the run to at least threadDelay milliseconds. With the default 1000 and a 300
			// ms run, sleepThread waits 700 ms; runs of 1000 ms or more do not wait.
			long timeDiff = new Date().getTime() - startTime;
			if(timeDiff < threadDelay){
				sleepThread(timeDiff);
			}
		}
	}

	/**
	 * Sleeps for the rest of threadDelay. An interrupt is logged and swallowed, so run returns
	 * normally, and because Thread.sleep clears the flag when it throws, the interrupt status
	 * stays cleared.
	 */
	private void sleepThread(long timeDiff) {
		try {
			Thread.sleep(threadDelay - timeDiff);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds the text from active aw_parts rows of part_type 100 in part_order. It picks parts
	 * whose province is null or this site's, and whose aw_type is null or 100 plus aw_time, so 100
	 * for morning and 101 for evening. Parts are joined by single spaces with none after the last,
	 * e.g. "Max", "31" and "C" become "Max 31 C".
	 */
	private String generateSMS(Connection conn, String minTemp, String maxTemp, String todayIconId, String nextIconId, String iconCodeOfDay3,
			String iconCodeOfDay4, String iconCodeOfDay5, String day3Date, String day4Date, String day5Date) throws DatabaseException
	{
		String province = siteData.get("province");
		Map<String, String> valuesReplaceMap = new HashMap<String, String>();
		valuesReplaceMap.put("tehsil_id", siteData.get("tehsil"));
		valuesReplaceMap.put("now_icon_id", todayIconId);
		valuesReplaceMap.put("min_temp", minTemp);
		valuesReplaceMap.put("max_temp", maxTemp);
		valuesReplaceMap.put("future_icon_id", nextIconId);
		// day1_id to day3_id carry the lowercase weekday names, such as monday, of list indices 2
		// to 4.
		valuesReplaceMap.put("day1_id", getDayFromDate(day3Date));
		valuesReplaceMap.put("day2_id", getDayFromDate(day4Date));
		valuesReplaceMap.put("day3_id", getDayFromDate(day5Date));
		valuesReplaceMap.put("iconCodeOfDay1", iconCodeOfDay3);
		valuesReplaceMap.put("iconCodeOfDay2", iconCodeOfDay4);
		valuesReplaceMap.put("iconCodeOfDay3", iconCodeOfDay5);

		// check aw_time for the time constraints
		String query = "SELECT IF(NOW() BETWEEN CONCAT(CURDATE(), ' ',eve_start_time) AND CONCAT(CURDATE(), ' ',eve_end_time),'1','0') AS aw_time  FROM province where id = ?";
		// aw_time is 1 when the database's current time lies between today's eve_start_time and
		// eve_end_time for the province; a missing province row leaves it 0.
		Map<String, Object> result = DBHelper.getInstance().firstRow(query, conn, new Object[] { province });
		int aw_time = 0; // 0 = morning aw time // 1 = evening aw time
		if (result != null)
			aw_time = Integer.parseInt(result.get("aw_time").toString());

		logger.info("aw_time - " + aw_time);

		String smsText = "";
		query = "SELECT part_sql,part_txt FROM aw_parts WHERE IFNULL(province, ? )= ? AND part_type=100 AND IFNULL(aw_type, 100+?)=100+? AND STATUS > 0 ORDER BY part_order";
		List<Map<String, Object>> rows = DBHelper.getInstance().query(query, conn, new Object[] { province, province, aw_time, aw_time });
		if (rows != null && rows.size() > 0)
		{
			int i = 0;
			for (Map<String, Object> row : rows)
			{
				// A part with no part_sql is literal text, appended as is.
				if (row.get("part_sql") == null)
				{
					smsText += row.get("part_txt").toString();
				}
				else
				{
					String sql = row.get("part_sql").toString();
					for (String key : valuesReplaceMap.keySet())
					{
						// Only keys whose {key} token occurs are replaced; a null value becomes
						// the text null through String.valueOf, so {min_temp} with null yields
						// 'null'.
						if (sql.contains("{" + key + "}"))
						{
							// escape the value so it stays inside the quoted SQL literal
							String value = String.valueOf(valuesReplaceMap.get(key)).replace("\\", "\\\\").replace("'", "''");
							// Every occurrence of the token is swapped, e.g. {max_temp} with 31
							// becomes '31' and a value a'b becomes 'a''b'.
							sql = sql.replace("{" + key + "}", "'" + value + "'");
						}
					}

					// The filled SQL runs with no bound parameters, and every column of its first
					// row is appended with no separator in the map's key order. No row adds
					// nothing, though the separating space below is still added.
					Map<String, Object> res = DBHelper.getInstance().firstRow(sql, conn, new Object[] {});
					if (res != null)
					{
						for (String key : res.keySet())
						{
							smsText += res.get(key);
						}
					}
				}

				if (i < rows.size() - 1)
					smsText += " ";
				i++;
			}
		}
		logger.info("sms text - " + smsText);
		return smsText;
	}

	/**
	 * Converts Unix seconds to milliseconds and formats the full weekday name in the JVM's default
	 * time zone and locale, lowercased; e.g. "0" gives "thursday" under UTC with an English
	 * locale, while a non-numeric string throws NumberFormatException.
	 */
	public String getDayFromDate(String unixTimeStamp)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		Date dateFormat = new Date(Long.parseLong(unixTimeStamp) * 1000);
		String day = sdf.format(dateFormat);
		return day.toLowerCase();
	}

	/**
	 * Reads columnName from the newest row, by upload_dt, at this site's exact lat and lng,
	 * whether daily or hourly, and returns "1" when no row exists. columnName is joined into the
	 * SQL text, and the callers pass fixed column names.
	 */
	private String getPrevIconCode(Connection conn, String columnName) throws DatabaseException
	{
		String iconCode = "1";
		String query = "SELECT " + columnName
				+ " FROM aw_daily_weather  WHERE lat = ? AND lng = ? ORDER BY upload_dt DESC LIMIT 1";
		Map<String, Object> result = DBHelper.getInstance().firstRow(query, conn, new Object[] { siteData.get("lat"), siteData.get("lng") });
		if (result != null)
		{
			iconCode = result.get(columnName).toString();
		}
		return iconCode;
	}

	/**
	 * Maps an icon code to a file name through aw_conditions.id; with no matching row it returns
	 * an empty string, which is then stored as the file name.
	 */
	private String getWeatherFileName(Connection conn, String iconCode) throws DatabaseException
	{
		String fileName = "";
		String query = "SELECT id,sms_txt,file_name FROM aw_conditions  WHERE id = ?";
		Map<String, Object> result = DBHelper.getInstance().firstRow(query, conn, new Object[] { iconCode });
		if (result != null)
		{
			fileName = result.get("file_name").toString();
		}
		return fileName;
	}

	/**
	 * Values are truncated toward zero, so 31.7 becomes 31 and -2.5 becomes -2. An array with no
	 * entry of today returns "-300".
	 */
	private String getMaxTemp(JSONArray hourlyForecast)
	{
		int maxTemp = -300;
		int temp;
		JSONObject data;
		// Today is taken from the server clock in the default time zone at the moment of the call.
		Calendar currentDate = Calendar.getInstance();
		for (Object obj : hourlyForecast)// max temperature of current day
		{
			data = (JSONObject) obj;
			float temperature = Float.parseFloat(data.get("temp").toString());
			temp = (int) temperature;
			System.out.println("MAxtemp - " + temp);
			Calendar calendar = Calendar.getInstance();
			// time is parsed as an int of Unix seconds and multiplied by 1000L so the product is a
			// long; 1,700,000,000 seconds times 1000 would overflow an int.
			Integer timeStamp = Integer.parseInt(data.get("time").toString());
			calendar.setTimeInMillis(timeStamp * 1000L);
			// The scan stops at the first entry whose day of month is not today's, before counting
			// it: with today the 15th, it takes the entries of the 15th and stops at the 16th.
			if (currentDate.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH))
				break;
			if (temp > maxTemp) {
				maxTemp = temp;
			}
		}
		return String.valueOf(maxTemp);
	}

	/**
	 * Writes one row per hour for the first totalHours entries, keyed by date, hour of day, lat
	 * and lng, inserting when the update reports zero rows; e.g. totalHours 3 writes entries 0, 1
	 * and 2. Each hour gets its own icon and file name in now_file_id and now_file_name, and every
	 * other column repeats the daily values. Hourly icons 0 and 44 are stored without the
	 * fallback.
	 */
	private void addWeatherForNextHours(Connection conn, JSONArray hourlyForecast, int totalHours, Map<String, String> data, Map<String, String> iconCodesDetailMap)
			throws DatabaseException
	{
		String insertQuery = "INSERT INTO aw_daily_weather (date,hrs,province,district,min_temp,max_temp,now_file_id,now_file_name,future_file_id,future_file_name,sms_text,hex_sms_text,aw_type,upload_dt,STATUS,tehsil,lat,lng,future_file_id_2,future_file_name_2,future_file_id_3,future_file_name_3,future_file_id_4,future_file_name_4,future_file_id_5,future_file_name_5,future_file_id_6,future_file_name_6) VALUES (DATE(FROM_UNIXTIME(?)),HOUR(FROM_UNIXTIME(?)),?,?,?,?,?,?,?,?,?,?,?,NOW(),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String updateQuery = "UPDATE aw_daily_weather SET date = DATE(FROM_UNIXTIME(?)),hrs = HOUR(FROM_UNIXTIME(?)),province=?,district=?,min_temp=?,max_temp=?,now_file_id=?,now_file_name=?,future_file_id=?,future_file_name=?,sms_text=?,hex_sms_text=?,aw_type=?,upload_dt=NOW(),status=?,tehsil=?,lat=?,lng=?,future_file_id_2=?,future_file_name_2=?,future_file_id_3=?,future_file_name_3=?,future_file_id_4=?,future_file_name_4=?,future_file_id_5=?,future_file_name_5=?,future_file_id_6=?,future_file_name_6=? "
				+ "WHERE date= DATE(FROM_UNIXTIME(?)) AND hrs = HOUR(FROM_UNIXTIME(?)) AND lat = ? AND lng=?";
		for (int i = 0; i < totalHours; i++)
		{
			JSONObject hourData = (JSONObject) hourlyForecast.get(i);
			String date = hourData.get("time").toString();

			String iconCode = hourData.get("icon").toString();

			String nowFileName = getWeatherFileName(conn, iconCode);
			Integer updateResult = DBHelper.getInstance().executeDml(updateQuery,
					conn,
					new Object[] { date, date, siteData.get("province"), siteData.get("district"), data.get("minTemp"), data.get("maxTemp"), iconCode, nowFileName, data.get("iconCodeDay3"), data.get("futureFileName"), data.get("smstxt"), data.get("hexSmsTxt"),
							data.get("aw_type"), 100, siteData.get("tehsil"), siteData.get("lat"), siteData.get("lng"), iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
							iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
							iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
							iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
							iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6"), date, date,
							siteData.get("lat"), siteData.get("lng") });
			logger.info("lat: " + siteData.get("lat") + ", lng: " + siteData.get("lng") + ", siteId: " + siteData.get("id")
					+ ", hours_to_save_weather: " + totalHours + ", time: " + date + ", updated record!!!");

			if (updateResult == 0)
			{
				DBHelper.getInstance().insert(
						insertQuery,
						conn,
						new Object[] { date, date, siteData.get("province"), siteData.get("district"), data.get("minTemp"), data.get("maxTemp"),
								iconCode, nowFileName, data.get("iconCodeDay3"), data.get("futureFileName"), data.get("smstxt"), data.get("hexSmsTxt"),
								data.get("aw_type"), 100, siteData.get("tehsil"), siteData.get("lat"), siteData.get("lng"),
								iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
								iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
								iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
								iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
								iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6") });
			}
		}
	}

	/**
	 * Parses every data.weather_details.list entry in order into a bean. When the first day has no
	 * max, it is filled from getMaxTemp over the hourly forecast, which gives -300 if no hourly
	 * entry falls on today, and an empty list throws because index 0 is read.
	 */
	@SuppressWarnings("unchecked")
	private List<DailyWeatherBean> readWeatherJson(JSONObject json) throws Exception
	{
		JSONObject weatherDetails = (JSONObject) ((JSONObject) json.get("data")).get("weather_details");// weather details from json object.
		JSONArray jsonArray = (JSONArray) weatherDetails.get("list");// Array of weather details
		JSONArray hourlyForecastArr = (JSONArray) weatherDetails.get("hourlyForecast");
		List<DailyWeatherBean> dailyWeatherList = new ArrayList<DailyWeatherBean>();// List of daily Weather details.
		jsonArray.iterator().forEachRemaining(element -> dailyWeatherList.add(readJsonString((JSONObject) element)));
		DailyWeatherBean firstDay = dailyWeatherList.get(0);
		Integer firstDayMaxTemprature = firstDay.getTempratureBean().getMaximum();
		if (firstDayMaxTemprature == null)
		{
			firstDayMaxTemprature = Integer.parseInt(getMaxTemp(hourlyForecastArr));
			firstDay.getTempratureBean().setMaximum(firstDayMaxTemprature);
		}
		return dailyWeatherList;
	}

	/**
	 * Keeps dt as a string, takes icon and main from the first weather element, and takes the temp
	 * min as sent. icon and max are parsed as floats and truncated, e.g. icon "3.0" gives 3 and
	 * max 29.9 gives 29, while a missing max stays null for readWeatherJson to fill on the first
	 * day.
	 */
	private DailyWeatherBean readJsonString(JSONObject jsonEntry)
	{// json element of weather details.
		DailyWeatherBean bean = new DailyWeatherBean();// weatherDetails object.
		bean.setDate(jsonEntry.get("dt").toString());
		JSONArray weatherArr = (JSONArray) jsonEntry.get("weather");
		JSONObject weather = (JSONObject) weatherArr.get(0);
		JSONObject temprature = (JSONObject) jsonEntry.get("temp");
		WeatherBean weatherBean = new WeatherBean();
		float iconCode = Float.parseFloat(weather.get("icon").toString());
		int icon = (int) iconCode;
		weatherBean.setIcon(icon);
		weatherBean.setMain(weather.get("main").toString());
		TempratureBean temperatureBean = new TempratureBean();
		temperatureBean.setMinimum(temprature.get("min").toString());
		Integer dayTemprature = null;
		if (temprature.containsKey("max"))
		{
			float temperature = Float.parseFloat(temprature.get("max").toString());
			dayTemprature = (int) temperature;
		}
		temperatureBean.setMaximum(dayTemprature);
		bean.setWeatherBean(weatherBean);
		bean.setTempratureBean(temperatureBean);
		return bean;
	}
	
	/**
	 * Starts at list index 2 because indices 0 and 1 feed the daily now and future columns. Index
	 * N fills iconCodeDay_N and future_file_name_N, with 0 and 44 replaced from the stored
	 * future_file_id_N, so a seven-day list yields keys 2 to 6, the columns that the daily and
	 * hourly writes bind.
	 */
	private Map<String, String> updateFutureDaysDetails(List<DailyWeatherBean> dailyWeatherList, Connection conn) throws DatabaseException{
		Map<String, String> iconData = new HashMap<>();
		for(int i = 2; i < dailyWeatherList.size(); i++){
			String key = "iconCodeDay_" + i;
			String columnName = "future_file_id_" + i;
			String fileNameKey = "future_file_name_" + i;
			String iconCode = dailyWeatherList.get(i).getWeatherBean().getIcon().toString();
			if(iconCode.equals("0") || iconCode.equals("44")){
				iconCode = getPrevIconCode(conn, columnName);
			}
			iconData.put(key, iconCode);
			iconData.put(fileNameKey, getWeatherFileName(conn, iconCode));
		}
		return iconData;
	}
}
