package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses and formats in GMT instead of the device's default time zone.
 */
public class GmtDateFormat extends SimpleDateFormat
{
	public GmtDateFormat(String pattern)
	{
		super( pattern )  ;

		setTimeZone( TimeZone.getTimeZone( "GMT" ) ) ;
	}

	public GmtDateFormat( String pattern, Locale locale )
	{
		super( pattern , locale ) ;

		setTimeZone( TimeZone.getTimeZone( "GMT" ) ) ;
	}

}
