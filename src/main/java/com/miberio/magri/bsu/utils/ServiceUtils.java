package com.miberio.magri.bsu.utils;

import org.apache.log4j.Logger;

public class ServiceUtils	{

	private static final Logger logger = Logger.getLogger(ServiceUtils.class);

	
	
	/**
	 * This method will return the integer object if the passed string contains integer value.
	 * If the passed string does not contain int value then it will return null.
	 * @param number
	 * @return the integer value, or null
	 */
	public static Integer getInteger(String number)	{
		// Null or blank input returns null without logging.
		if(number == null || number.trim().isEmpty())
			return null;
		
		try	{
			// Trimming lets " 42 " parse as 42; values beyond int range throw and also yield null.
			return Integer.valueOf(number.trim());
		} catch(NumberFormatException e)  {
			logger.info("Not a valid Number:"+number);
			return null;
		}
	}


}
