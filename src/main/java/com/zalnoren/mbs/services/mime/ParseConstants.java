package com.zalnoren.mbs.services.mime;

/**
 * Contains constants that are used for parsing of messages.  
 */
public interface ParseConstants {
	
	public static final byte CR = (byte)'\r';
	public static final byte LF = (byte)'\n';
	public static final byte SP = (byte)' ';
	public static final byte HTAB = (byte)'\t';
	public static final byte COLON = (byte)':';

	/** The max number of octets per line is 998 */
	public static final int MAX_OCTETS = 998;
}
