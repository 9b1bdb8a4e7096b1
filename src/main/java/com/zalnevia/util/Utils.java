/*
 * Static helpers that turn text into Integer or Float, returning null for null, blank or
 * unparsable input, and that release database connections through DBConnectionManager.
 */
package com.zalnevia.util;

import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class Utils {
	
	private static final Logger logger =Logger.getLogger(Utils.class);
	
	
	public static Integer getInteger(String number){
		if(number==null || number.trim().isEmpty()){
			return null;
		}
		
		try{
			Integer intNum=Integer.parseInt(number.trim());
			
			return intNum;
		}catch(NumberFormatException e){
			
			logger.info("Not a valid Number:"+number);
			
			return null;
		}
	}
	
	public static Float getFloat(String number){
		if(number==null || number.trim().isEmpty()){
			return null;
		}
		
		try{
			// The text is not trimmed here, but Float.parseFloat ignores leading and trailing
			// whitespace itself, so " 2.5 " still parses to 2.5.
			Float floatNum=Float.parseFloat(number);
			
			return floatNum;
		}catch(NumberFormatException e){
			
			logger.info("Not a valid Floating Number:"+number);
			
			return null;
		}
	}
	
	/**
	 * Hands the connection back through returnConnection instead of closing it; a null connection
	 * is ignored and failures are logged, not thrown.
	 */
	public static void closeConnection(Connection connection){
		try {
			if (connection != null) {
				DBConnectionManager.getInstance().returnConnection(connection);
			}
		} catch (Exception e) {
			logger.error("Could not release the connection: " +e.toString());
		}
	}
}
