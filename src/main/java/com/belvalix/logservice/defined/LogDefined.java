/*
 * Holds the intent extra keys and the defaults LogService falls back to: port 514 and syslog level
 * 3.
 */
package com.belvalix.logservice.defined;

public class LogDefined 
{
	public static final int DEFAULT_LISTEN_PORT = 514;
	public static final int DEFAULT_LOG_LEVEL = 3;
	public final static String SERVERIPADDRESS = "com.belvalix.logservice.value.srv.ip";
 	public final static String SERVERPORT = "com.belvalix.logservice.value.srv.port";
 	public final static String LOGLEVEL = "com.belvalix.logservice.value.log.level";
}
