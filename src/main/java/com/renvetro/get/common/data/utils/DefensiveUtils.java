package com.renvetro.get.common.data.utils;

import com.renvetro.get.common.data.constants.DataAPIConstants;

/**
 * Utility class containing some static methods to validate various objects 
 **/
public class DefensiveUtils 
{
	private DefensiveUtils(){}

	/**
	 * To check the null or empty string.
	 * @param s
	 * @return boolean
	 */
	public static boolean checkStringNullEmpty(String s)
	{
		// Whitespace-only strings count as empty. For example, "  " gives true.
		if( s==null || (s.trim()).equals("")){
			return true;
		}else{
			return false;
		} 
	}

	/**
	 * To check the null or Default empty string.
	 * @param s
	 * @return boolean
	 */
	public static boolean checkStringNullDefaultEmpty(String s)
	{
		// The configured default string placeholder is treated the same as null or blank.
		if( s==null || s.equals(DataAPIConstants.DEFAULT_String) || (s.trim()).equals("")){
			return true;
		}else{
			return false;
		}		
	}

	/**
	 * To check the object null.
	 * @param o
	 * @return boolean
	 */
	public static boolean checkObjectNull(Object o)
	{
		if(o==null){
			return true;
		}else{
			return false;
		}            
	}
}
