/*
 * Declares one HTTP exchange for uploads: set headers from name-value pairs, write body bytes
 * whole or up to a length, read the response code, body and insertion-ordered headers, and close.
 */
package com.lecloud.uploadservice.http;

import com.lecloud.uploadservice.NameValue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

public interface HttpConnection {
	
	public void setHeaders(List<NameValue> header,boolean init,long length)
			throws IOException;
	
	void writeBody(byte[] buffer) throws IOException;
	
	void writeBody(byte[] buffer, int length) throws IOException;
	
	int getServerResponseCode() throws IOException;
	
	byte[] getServerResponseBody() throws IOException;
	
	LinkedHashMap<String, String> getServerResponseHeaders()
			throws IOException;
	
	void close();
}
