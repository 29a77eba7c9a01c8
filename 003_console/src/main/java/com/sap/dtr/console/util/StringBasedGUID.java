package com.sap.dtr.console.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 16 byte GUID derived from a string: the MD5 digest of its UTF-8 bytes.
 */
public class StringBasedGUID {

	private final byte[] bytes;

	public StringBasedGUID(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
	}

	public byte[] toBytes() {
		return bytes;
	}
}
