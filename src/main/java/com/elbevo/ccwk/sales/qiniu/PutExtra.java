/*
 * Upload options: extra string parameters, MIME type and a CRC32 value. Checking defaults to no
 * CRC with empty parameters.
 */
package com.elbevo.ccwk.sales.qiniu;

import java.util.HashMap;

public class PutExtra {
	
	public PutExtra() {
		params = new HashMap<String, String>();
		checkCrc = UNUSE_CRC32;
	} 

	public HashMap<String, String> params;
	public String mimeType;
	public long crc32;

	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;
	public static final int SPECIFY_CRC32 = 2;
	/**
	 * One of the three CRC constants: none, automatic, or the crc32 field.
	 */
	public int checkCrc;
}
