/*
 * Classifies the device's active connection into a cached static type code and name, sends simple
 * HTTP GET and POST requests through one connection factory, counts certain network failures, and
 * reads the MAC and IP addresses of local interfaces. detectNetwork fills sNetworkType and
 * sNetworkName, and the has/is accessors only read that cache, which starts at 0 (no network).
 * Every request method opens its connection with getHttpURLConnection. Response bodies are read
 * into a PoolingByteArrayOutputStream backed by the shared sByteArrayPool, and the borrowed
 * buffers are handed back in finally blocks. Failures in report, doHttpGet, getErrorCode and
 * getResponseCode go to checkNetworkAbnormal, whose counter abnormalNetwork compares against 20
 * until resetNetworkErrorNum clears it.
 */
package com.braroto.cmf.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class NetworkUtils {

	/**
	 * Threshold for abnormalNetwork: once 20 qualifying failures have been counted, the network is
	 * treated as abnormal.
	 */
	private static final int NETWORK_ERROR_MAX_NUM = 20;
	/**
	 * Incremented only inside synchronized checkNetworkAbnormal but read without a lock in
	 * abnormalNetwork, so it is volatile to keep updates visible.
	 */
	private static volatile long sNetworkErrorNum = 0;
	
	/**
	 * Keys of the map returned by getNetworkInfo; each value is a comma-joined list.
	 */
	public static final String NETWORK_CARD_NAME = "NETWORK_CARD_NAME";
	public static final String NETWORK_MAC_ADDRESS = "NETWORK_MAC_ADDRESS";
	public static final String NETWORK_IP_ADDRESS = "NETWORK_IP_ADDRESS";
	
	
	/**
	 * Names stored in sNetworkName by detectNetwork, each paired with one of the type codes below.
	 */
	private static final String NETWORK_NAME_NO_PERMISSION = "no permission";
	private static final String NETWORK_NAME_NO_NETWORK = "no network";
	private static final String NETWORK_NAME_ETHERNET ="wired";
	private static final String NETWORK_NAME_PPPOE = "pppoe";
	private static final String NETWORK_NAME_WIFI = "wifi";
	private static final String NETWORK_NAME_2G = "2g";
	private static final String NETWORK_NAME_3G = "3g";
	private static final String NETWORK_NAME_4G = "4g";
	private static final String NETWORK_NAME_5G = "5g";
	private static final String NETWORK_NAME_MORE = "un";
	private static final String NETWORK_NAME_MOBILE = "mun";	// mobile unknown
	/**
	 * Compared case-insensitively with the mobile subtype name when the numeric subtype is not one
	 * of the listed codes; a match is classified as 3G.
	 */
	private static final String NETWORK_NAME_TD_SCDMA = "TD-SCDMA";
	private static final String NETWORK_NAME_WCDMA = "WCDMA";
	private static final String NETWORK_NAME_CDMA2000 = "CDMA2000";
	
	/**
	 * Codes stored in sNetworkType; -1 means looking up the ConnectivityManager or active network
	 * threw, and setNetwork may store any value.
	 */
	public static final int NETWORK_TYPE_NO_PERMISSION = -1;
	public static final int NETWORK_TYPE_NO_NETWORK = 0;
	public static final int NETWORK_TYPE_ETHERNET   = 1;
	public static final int NETWORK_TYPE_MOBILE = 2;
	public static final int NETWORK_TYPE_WIFI      = 3;
	public static final int NETWORK_TYPE_2G        = 4;
	public static final int NETWORK_TYPE_3G        = 5;
	public static final int NETWORK_TYPE_4G        = 6;
	public static final int NETWORK_TYPE_5G        = 7;
	public static final int NETWORK_TYPE_MORE       = 8;
	
	/**
	 * Cached result of the last detectNetwork or setNetwork call; the initial 0 makes hasNetwork
	 * false before any detection, while sNetworkName starts null.
	 */
	private static int sNetworkType = 0;
	private static String sNetworkName;
	
	/**
	 * Maps the active NetworkInfo to a type code and name, writes both statics and logs them with
	 * getIP's address; call it again after connectivity changes because the accessors never
	 * re-query.
	 */
	public static void detectNetwork(Context c) {
		NetworkInfo ni = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				ni = cm.getActiveNetworkInfo();
			} else {
				ni = null;
			}
		} catch (Exception ex) {
			// Any exception from the service lookup, for example a SecurityException when
			// network-state permission is missing, is recorded as no permission and ends
			// detection.
			Logger.e(ex.toString());
			sNetworkType = NETWORK_TYPE_NO_PERMISSION;
			sNetworkName = NETWORK_NAME_NO_PERMISSION;
			Logger.i("network name(%s), network type(%s), ip(%s)", sNetworkName, sNetworkType, getIP());
			
			return;
		}

		// Starts as the fallback name and later holds the platform type or subtype name, used only
		// by the string comparisons in the default branches.
		String netName = NETWORK_NAME_NO_NETWORK;
		// A network that is present but not available is classified exactly like no network.
		if (ni != null && ni.isAvailable()) {
			netName = ni.getTypeName();
			switch (ni.getType()) {
				case ConnectivityManager.TYPE_ETHERNET: {
					sNetworkType = NETWORK_TYPE_ETHERNET;
					sNetworkName = NETWORK_NAME_ETHERNET;
					break;
				}
				case ConnectivityManager.TYPE_MOBILE: {
					// For mobile the subtype name (such as "WCDMA") replaces the type name, so the
					// default subtype branch can match it against the 3G names.
					netName = ni.getSubtypeName();
					switch (ni.getSubtype()) {
						// 2G
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_IDEN:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							 {
							sNetworkType = NETWORK_TYPE_2G;
							sNetworkName = NETWORK_NAME_2G;
							break;
						}
						// 3G
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							 {
							sNetworkType = NETWORK_TYPE_3G;
							sNetworkName = NETWORK_NAME_3G;
							break;
						}
						// 4G
						case TelephonyManager.NETWORK_TYPE_LTE:
							{
							sNetworkType = NETWORK_TYPE_4G;
							sNetworkName = NETWORK_NAME_4G;
							break;
						}
						// Subtype codes not listed above: a subtype name of TD-SCDMA, WCDMA or
						// CDMA2000 gives type 5 and name "3g"; anything else gives the generic
						// mobile type 2 and name "mun". Example: subtype name "wcdma" with an
						// unlisted code yields 3G.
						default: {
							// 按子类型名称判断
							if (NETWORK_NAME_TD_SCDMA.equalsIgnoreCase(netName) || NETWORK_NAME_WCDMA.equalsIgnoreCase(netName)
									|| NETWORK_NAME_CDMA2000.equalsIgnoreCase(netName)) {
								sNetworkType = NETWORK_TYPE_3G;
								sNetworkName = NETWORK_NAME_3G;		
							} else {
								sNetworkType = NETWORK_TYPE_MOBILE;
								sNetworkName = NETWORK_NAME_MOBILE;
							}
						}
					
					}
					// Without this break the mobile case would fall through into the wifi case and
					// overwrite the result.
					break;
				}
				case ConnectivityManager.TYPE_WIFI: {
					sNetworkType = NETWORK_TYPE_WIFI;
					sNetworkName = NETWORK_NAME_WIFI;
					break;
				}
				// Other connection types: a type name equal to "pppoe" is counted as wired
				// Ethernet, and anything else becomes type 8 with name "un".
				default: {
					if (NETWORK_NAME_PPPOE.equalsIgnoreCase(netName)) {
						//PPPOE虚拟拨号（Point to Point Protocol over Ethernet，以太网上的点对点协议），
						//是将点对点协议(PPP)封装在以太网(Ethernet)框架中的一种联网方式。 它是一种数据链路层协议。
						sNetworkType = NETWORK_TYPE_ETHERNET;
						sNetworkName = NETWORK_NAME_ETHERNET;
					} else {
						sNetworkType = NETWORK_TYPE_MORE;
						sNetworkName = NETWORK_NAME_MORE;
					}
					break;
				}
			}
		} else {
			sNetworkType = NETWORK_TYPE_NO_NETWORK;
			sNetworkName = NETWORK_NAME_NO_NETWORK;
		}
		
		// getIP enumerates all interfaces on every detection just to fill this log line.
		Logger.i("network name(%s), network type(%s), ip(%s)", sNetworkName, sNetworkType, getIP());
	}
	
	/**
	 * Overwrites the cache without checking the pair; the next detectNetwork call replaces it
	 * again.
	 */
	public static void setNetwork(int type, String name) {
		sNetworkType = type;
		sNetworkName = name;
	}
	
	public static int getNetworkType() {
		return sNetworkType;
	}
	
	public static String getNetworkName() {
		return sNetworkName;
	}
	
	/**
	 * Also true for the no-permission (-1) and unknown (8) codes, since only 0 counts as no
	 * network.
	 */
	public static boolean hasNetwork() {
		return NETWORK_TYPE_NO_NETWORK != sNetworkType;
	}
	
	public static boolean isEthernetNetwork() {
		return NETWORK_TYPE_ETHERNET == sNetworkType;
	}
	
	public static boolean isWifiNetwork() {
		return NETWORK_TYPE_WIFI == sNetworkType;
	}
	
	/**
	 * Includes the generic mobile code 2 besides the generation-specific codes.
	 */
	public static boolean isMobileNetwork() {
		return NETWORK_TYPE_2G == sNetworkType 
				|| NETWORK_TYPE_3G == sNetworkType
				|| NETWORK_TYPE_4G == sNetworkType
				|| NETWORK_TYPE_5G == sNetworkType
				|| NETWORK_TYPE_MOBILE == sNetworkType;
	}
	
	public static boolean unknownNetwork() {
		return NETWORK_TYPE_MORE == sNetworkType;
	}
	
	public static boolean noPermissionNetwork() {
		return NETWORK_TYPE_NO_PERMISSION == sNetworkType;
	}
	
	/*
	 * 统计异常
	 */
	public static boolean abnormalNetwork() {
		// True once 20 or more failures are counted, and stays true until resetNetworkErrorNum.
		return sNetworkErrorNum >= NETWORK_ERROR_MAX_NUM;
	}
	
	public static void resetNetworkErrorNum() {
		// abnormalNetwork returns false again until 20 new failures are counted.
		sNetworkErrorNum = 0;
	}
	
	public static synchronized void checkNetworkAbnormal(String url, Exception ex) {
		if (StringUtils.isEmpty(url) || url.startsWith("http://127.0.0.1") || null == ex) {
			return;
		}

		// Only unknown-host and connect-timeout exceptions count; read timeouts and HTTP errors
		// are ignored.
		if (ex instanceof UnknownHostException || ex instanceof ConnectTimeoutException) {
			sNetworkErrorNum++;
		}
	}
	
	/**
	 * POSTs data as UTF-8 with 5-second connect and read timeouts and returns the body; returns
	 * null on empty arguments, a non-200 code, any exception, or always when statisticalReport is
	 * true. Its failures are not passed to checkNetworkAbnormal.
	 */
	public static String doHttpPost(String strUrl, String data, boolean statisticalReport) {
	    Logger.i("url(%s), data(%s)", strUrl, data);

	    String response = null;
	    if (StringUtils.isEmpty(strUrl) || StringUtils.isEmpty(data)) {
	    	return response;
	    }

		InputStream is = null; 
		OutputStream os = null;
		PoolingByteArrayOutputStream baos = null;
		BufferedOutputStream bos = null;
		HttpURLConnection conn = null;
		
		byte[] b = null;
		try {
			conn = getHttpURLConnection(strUrl, 5, 5);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("charset", "UTF-8");
			conn.addRequestProperty("connection", "close");
			
			// statisticalReport selects the form-encoded content type and also skips reading the
			// response below.
			conn.addRequestProperty("Content-Type", statisticalReport ? "application/x-www-form-urlencoded" : ("text/json"));
			conn.setDoOutput(true); 
			os = conn.getOutputStream();
			bos = new BufferedOutputStream(os);  
			bos.write(data.getBytes("UTF-8"));
			bos.flush();
			// Streams are closed before getResponseCode so the whole body is sent, then nulled so
			// the finally block doesn't close them again.
			os.close();
			os = null;
			bos.close();
			bos = null;
			
			int code = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				response = null;
				Logger.w("abnormal response code(%s), url(%s)", code, strUrl);
				return response;
			} 
			
			if (statisticalReport) {
				return null;
			}
			
			
			is = conn.getInputStream(); 

	   		// The close in finally hands this stream's growing backing array back to the pool.
	   		baos = new PoolingByteArrayOutputStream(sByteArrayPool);
			int readBytes = -1;
			// Read buffer borrowed from the shared pool; the finally block returns it even on the
			// early returns, and returnBuf ignores null when the failure came before borrowing.
			b = sByteArrayPool.getBuf(1024); 
			while((readBytes = is.read(b)) != -1) { 
				baos.write(b, 0, readBytes);
			} 

			// toString() decodes with the platform default charset, not the UTF-8 declared in the
			// request header; it must run before the finally close nulls the buffer.
			response = baos.toString();
		} catch (Exception ex) {
			Logger.e("%s, url(%s)", ex.toString(), strUrl);
			
	    	response = null;
	    } finally {
	    	sByteArrayPool.returnBuf(b);
			IOUtils.closeSilently(os); 
			IOUtils.closeSilently(bos); 
			IOUtils.closeSilently(baos); 
			IOUtils.closeSilently(is); 
	    	
			try {
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Throwable ex) {
				Logger.e("%s, url(%s)", ex.toString(), strUrl);
			} 
		}
		
		return response;
	}

	/**
	 * Form-encoded POST whose response body is never read; a non-200 code is only logged and
	 * failures feed checkNetworkAbnormal.
	 */
	public static void report(String strUrl, String data) {
	    if (StringUtils.isEmpty(strUrl) || StringUtils.isEmpty(data)) {
	    	return;
	    }

		HttpURLConnection conn = null;
		PrintWriter out = null;
		
		try {
			conn = getHttpURLConnection(strUrl, 5, 5);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("charset", "utf-8");
			conn.addRequestProperty("connection", "close");
			conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Length is the UTF-8 byte count, matching what the writer sends: "a=é" is 3
			// characters but 4 bytes.
			conn.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);
			conn.setDoOutput(true); 

			out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			out.write(data.toString());
			out.flush();

			// Waiting for the response code makes the request actually complete before the
			// connection is disconnected.
			int code = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				Logger.w("abnormal response code(%s), url(%s)", code, strUrl);
			} 
		} catch (Exception ex) {
			Logger.e("%s, url(%s)", ex.toString(), strUrl);

			checkNetworkAbnormal(strUrl, ex);
	    } finally {
			IOUtils.closeSilently(out); 
			
			try {
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Throwable ex) {
				Logger.e("%s, url(%s)", ex.toString(), strUrl);
			} 
		}
		
		return;
	}
	
	/**
	 * connTimeout and readTimeout are in seconds (values of 0 or less keep defaults);
	 * downloadTimeout caps the whole call in seconds, and getData=false returns null after a 200
	 * code without reading the body.
	 */
	public static String doHttpGet(String strUrl, boolean getData, int connTimeout, int readTimeout, int downloadTimeout) {
		Logger.i("url(%s)", strUrl);
	    if (StringUtils.isEmpty(strUrl)) {
	    	return null;
	    }

	    String response = null;
	    
	   	// Taken before connecting, so connect and header time count against downloadTimeout too.
	   	long start = System.currentTimeMillis();

		InputStream is = null; 
		PoolingByteArrayOutputStream baos = null;
		HttpURLConnection conn = null;
		
		byte[] b = null;
		try {
			conn = getHttpURLConnection(strUrl, connTimeout, readTimeout);
	        
			int code = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				response = null;
				Logger.w("abnormal response code(%s), url(%s)", code, strUrl);
				return response;
			} 
			
			if (!getData) {
				return null;
			}
			
			is = conn.getInputStream(); 

	   		baos = new PoolingByteArrayOutputStream(sByteArrayPool);
			int readBytes = -1;
			b = sByteArrayPool.getBuf(1024); 
			while((readBytes = is.read(b)) != -1) { 
				// Checked only after each read returns, so one blocked read is bounded by
				// readTimeout alone. Example: downloadTimeout 10 aborts once more than 10000 ms
				// have passed and discards the partial body; 0 or less disables the check.
				if (downloadTimeout > 0 && System.currentTimeMillis() - start > downloadTimeout*1000) {
					response = null;
					Logger.w("download timeout(%s s), url(%s)", downloadTimeout, strUrl);
					return response;
				}

				baos.write(b, 0, readBytes);
			} 

			response = baos.toString();
		} catch (Exception ex) {
			Logger.e("%s, url(%s)", ex.toString(), strUrl);
			
			checkNetworkAbnormal(strUrl, ex);
			
	    	response = null;
	    } finally {
	    	sByteArrayPool.returnBuf(b);
			IOUtils.closeSilently(baos); 
			IOUtils.closeSilently(is); 
	    	
			try {
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Throwable ex) {
				Logger.e("%s, url(%s)", ex.toString(), strUrl);
			} 
		}
		
		return response;
	}
	
	/**
	 * <code>
	 * 返回错误码样式：{"errCode":429, "other":其他错误信息}
	 * </code>
	 * @param strUrl 地址
	 * @return 以{"errCode"开头的首行内容，否则为null
	 */
	public static String getErrorCode(String strUrl, int connTimeout, int readTimeout) {
		Logger.i("url(%s)", strUrl);
	    if (StringUtils.isEmpty(strUrl)) {
	    	return null;
	    }
		
		InputStream in = null;
		BufferedReader bufWriter = null;
		HttpURLConnection conn = null;
		try {
			conn = getHttpURLConnection(strUrl, connTimeout, readTimeout);

			int code = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				Logger.w("abnormal response code(%s), url(%s)", code, strUrl);
				return null;
			} 
			
			in= conn.getInputStream();
			bufWriter=new BufferedReader(new InputStreamReader(in)); 
			StringBuffer content=new StringBuffer();
			content.append(bufWriter.readLine());
			if (content.toString().startsWith("{\"errCode\"")) {
				return content.toString();
			}
			
		} catch (Exception ex) {
			Logger.e("%s, url(%s)", ex.toString(), strUrl);
			
			checkNetworkAbnormal(strUrl, ex);
		} finally {
			IOUtils.closeSilently(bufWriter); 
			IOUtils.closeSilently(in); 
	    	
			try {
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Throwable ex) {
				Logger.e("%s, url(%s)", ex.toString(), strUrl);
			} 
		}
		
		return null;
	}
	
	/**
	 * Returns the HTTP status, or -1 on any exception; an empty URL makes getHttpURLConnection
	 * return null, the resulting NullPointerException is caught, and checkNetworkAbnormal ignores
	 * it because the URL is empty.
	 */
	public static int getResponseCode(String strUrl, int connTimeout, int readTimeout) {
		Logger.i("url(%s)", strUrl);
		
		int code = -1;
		HttpURLConnection conn = null;
		try {
			conn = getHttpURLConnection(strUrl, connTimeout, readTimeout);

			code = conn.getResponseCode();
		} catch (Exception ex) {
			Logger.e("%s, url(%s)", ex.toString(), strUrl);
			
			checkNetworkAbnormal(strUrl, ex);
		} finally {
			try {
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Throwable ex) {
				Logger.e("%s, url(%s)", ex.toString(), strUrl);
			} 
		}
		
		return code;
	}
	
 	/**
 	 * Returns null for an empty URL, which callers only catch as an exception; timeouts are in
 	 * seconds, so connTimeout 5 becomes 5000 ms, and values of 0 or less leave the platform
 	 * defaults.
 	 */
 	public static HttpURLConnection getHttpURLConnection(String strUrl,int connTimeout, int readTimeout) throws MalformedURLException, IOException {
		//参数check
		if (StringUtils.isEmpty(strUrl)) {
			return null;
		}
		//定义连接信息
 		HttpURLConnection connection = null;
		//判断当前存在代理
		String proxyHost = Proxy.getDefaultHost();
		if (StringUtils.isEmpty(proxyHost)) {
			connection = (HttpURLConnection) new URL(strUrl).openConnection();
		} else {
			
			//判断当前为本地服务器;绕过代理
			if (strUrl.startsWith("http://127.0.0.1")) {
				//绕过代理
				connection = (HttpURLConnection) new URL(strUrl).openConnection(java.net.Proxy.NO_PROXY);
			} else {
				connection = (HttpURLConnection) new URL(strUrl).openConnection();
				// 是否使用了代理
				int port = Proxy.getDefaultPort();
				// setRequestProperty adds these as HTTP request headers; how this connection is
				// routed is left to openConnection's default proxy selection.
				connection.setRequestProperty("http.proxyHost", proxyHost);
				connection.setRequestProperty("http.proxyPort", String.valueOf(port));	
				
			}
		}
		
		// Caching is disabled for every connection this factory creates.
		connection.setUseCaches(false);
        if (connTimeout > 0) {
			connection.setConnectTimeout(connTimeout*1000);
        }
        
		if (readTimeout > 0) {
			connection.setReadTimeout(readTimeout*1000);
		}
		
		return connection;
    }
	
	
	/**
	 * Separators for the MAC formatting; DELIMITER_NULL yields unseparated hex digits.
	 */
	public static final String DELIMITER_COLON = ":";
	public static final String DELIMITER_LINE = "-";
	public static final String DELIMITER_NULL = null;

	/**
	 * Interface names compared case-insensitively when looking up MAC addresses.
	 */
	public static final String WALN_MAC = "wlan0";
	public static final String ETH_MAC = "eth0";
	
	/**
	 * Returns the formatted MAC of the first interface named wlan0 that has a non-empty hardware
	 * address, or "" when none is found or enumeration throws.
	 */
	public static String getWlanMac(String delimiter) {
		String macSerial = "";
		
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = enumeration.nextElement();
				byte[] macByte = networkInterface.getHardwareAddress();
				if (null != macByte && macByte.length > 0) {
					if (WALN_MAC.equalsIgnoreCase(networkInterface.getName())) {
						macSerial = bytesToHexWithDelimiter(macByte, delimiter);
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
			
	    return macSerial;
	}
	
	/**
	 * Same lookup as getWlanMac but for the interface named eth0.
	 */
	public static String getEthMac(String delimiter) {
		String macSerial = "";
		
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = enumeration.nextElement();
				byte[] macByte = networkInterface.getHardwareAddress();
				if (null != macByte && macByte.length > 0) {
					if (ETH_MAC.equalsIgnoreCase(networkInterface.getName())) {
						macSerial = bytesToHexWithDelimiter(macByte, delimiter);
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
			
	    return macSerial;
	}
	
	/**
	 * Keys keep the interface name as reported; the map is empty when neither interface has a
	 * hardware address, and null if enumeration throws.
	 */
	public static Map<String, String> getAllMac(String delimiter) {
		Map<String, String> macMap = null;
		
		try {
			macMap = new HashMap<String, String>();

			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = enumeration.nextElement();
				byte[] macByte = networkInterface.getHardwareAddress();
				if (null != macByte && macByte.length > 0) {
					if (ETH_MAC.equalsIgnoreCase(networkInterface.getName()) 
							|| WALN_MAC.equalsIgnoreCase(networkInterface.getName())) {
						macMap.put(networkInterface.getName(), bytesToHexWithDelimiter(macByte, delimiter));
					}
				}
			}
		} catch (Exception ex) {
			Logger.e(ex.toString());
			macMap = null;
		}
			
	    return macMap;
	}
	
	/**
	 * Appends one entry to all three lists for each non-loopback, non-link-local address, so names
	 * and MACs repeat per address and the positions line up. Example: wlan0 with two such
	 * addresses gives "wlan0,wlan0". Returns null when there are no interfaces; an exception
	 * returns whatever was filled so far.
	 */
	public static Map<String, String> getNetworkInfo(String delimiter) {
		String strNetworkMacAddress = null;
		Map<String, String> allNetWorkInfo = null;
		try { 
			Enumeration<NetworkInterface> localNetworkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
			if (null != localNetworkInterfaceEnum && localNetworkInterfaceEnum.hasMoreElements()) {
				allNetWorkInfo = new HashMap<String, String>();
				
				String strNetworkCardName = null;
				String strNetworkIpAddress = null;
				byte[] bytMacByte = null;

				StringBuilder networkCardNameSb = new StringBuilder();
				StringBuilder networkIpAddressSb = new StringBuilder();
				StringBuilder networkMacAddressSb = new StringBuilder();
				
				NetworkInterface localNetworkInterface = null;
				Enumeration<InetAddress> localInetAddressEnum = null;
				InetAddress localInetAddress = null;
				while (localNetworkInterfaceEnum.hasMoreElements()) {
					localNetworkInterface = localNetworkInterfaceEnum.nextElement(); 
					//网卡名
					strNetworkCardName = localNetworkInterface.getName();
					if (StringUtils.isEmpty(strNetworkCardName)) {
						continue;
					}
					
					//mac地址
					bytMacByte = localNetworkInterface.getHardwareAddress();
					// The MAC is computed before the address check; interfaces without one add ""
					// entries, for example "AA:BB:CC:DD:EE:FF,", which keeps the lists aligned.
					if (null != bytMacByte && bytMacByte.length > 0) {
						strNetworkMacAddress = bytesToHexWithDelimiter(bytMacByte, delimiter);
					} else {
						strNetworkMacAddress = null;
					}
					
					localInetAddressEnum = localNetworkInterface.getInetAddresses();
					// An interface without addresses adds nothing to any list.
					if (null == localInetAddressEnum || !localInetAddressEnum.hasMoreElements()) {
						continue;
					}

					while (localInetAddressEnum.hasMoreElements()) {
						localInetAddress = localInetAddressEnum.nextElement(); 
						if ((!localInetAddress.isLoopbackAddress()) && (!localInetAddress.isLinkLocalAddress()))  {
							//ip地址
							strNetworkIpAddress = localInetAddress.getHostAddress().toString();
							if (StringUtils.isEmpty(strNetworkIpAddress)) {
								continue;
							}
							
							Logger.i("getNetworkInfo. network card name(%s), network ip address(%s), network mac address(%s)", strNetworkCardName, strNetworkIpAddress, strNetworkMacAddress);
							
							if (networkCardNameSb.length() > 0) {
								networkCardNameSb.append(",");
							}
							networkCardNameSb.append(strNetworkCardName);		
							// The key is rewritten after each append, so the map always holds the
							// full joined list.
							allNetWorkInfo.put(NETWORK_CARD_NAME, networkCardNameSb.toString());	
							
							if (networkIpAddressSb.length() > 0) {
								networkIpAddressSb.append(",");
							}
							networkIpAddressSb.append(strNetworkIpAddress);	
							allNetWorkInfo.put(NETWORK_IP_ADDRESS, networkIpAddressSb.toString());		
							
							if (networkMacAddressSb.length() > 0) {
								networkMacAddressSb.append(",");
							}
							networkMacAddressSb.append((null == strNetworkMacAddress) ? "" : strNetworkMacAddress);		
							allNetWorkInfo.put(NETWORK_MAC_ADDRESS, networkMacAddressSb.toString());	
						}
					} 
				} 
			} 
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
	    return allNetWorkInfo;
	}
	
	/*
	 * 获取本机IP地址（ifconfig）：返回找到的第一个符合条件的IPv4地址
	 */
	public static String getIP() {
		String hostIp = "";
		
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			InetAddress ia = null;
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				// network card
				Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					ia = enumIpAddr.nextElement();
					if (!ia.isLoopbackAddress() && !ia.isLinkLocalAddress()) {
						String strIp = ia.getHostAddress().toString();
						
						//只取IPv4地址，排除第二段为0的地址
						String[] split = strIp.split("\\.");
					    // Addresses without dots, such as plain IPv6, split into fewer than four
					    // parts and are skipped.
					    if (4 == split.length && !"0".equals(split[1])) {
					    	return strIp;
					    }
					}
				}
			}
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
		
		return hostIp;
	}
	
	/**
	 * 获取网关IP地址
	 * @param context
	 * @return
	 */
	public static String getGatewayIP(Context context) {
		String hostIp = "";
		
		try {
			// 获取wifi服务  
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			
			hostIp =  Formatter.formatIpAddress(dhcpInfo.gateway);
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
	    return hostIp;
	}
	
	@SuppressLint("DefaultLocale")
	private static String bytesToHexWithDelimiter(byte[] b, String delimiter) {
		if (null == b) {
			return null;
		}
		
	    StringBuilder hs = new StringBuilder();
	    String stmp = "";
	    for (int n = 0; n < b.length; n++) {
	    	if (!StringUtils.isEmpty(delimiter) && hs.length() > 0) {
	    		hs.append(delimiter);
	    	}
	    	
	        stmp = Integer.toHexString(b[n] & 0xFF);
	        if (1 == stmp.length()) {
	        	hs.append("0").append(stmp);
			} else {
	        	hs.append(stmp);
	        }
	    }
	    
	    return hs.toString().toUpperCase();
	}
	
	//-----------------------------------------：b byte池
    public static class ByteArrayPool {
        /**
         * Two views of the same pooled arrays: by last use, oldest first, for eviction, and by
         * size, ascending, for smallest-fit lookup; mCurrentSize is their total length, kept at or
         * below mSizeLimit.
         */
        private final List<byte[]> mBuffersByLastUse = new LinkedList<byte[]>();
        private final List<byte[]> mBuffersBySize = new ArrayList<byte[]>(64);

        private int mCurrentSize = 0;

        private final int mSizeLimit;

        protected static final Comparator<byte[]> BUF_COMPARATOR =
                new Comparator<byte[]>() {
                    @Override
                    public int compare(byte[] lhs, byte[] rhs) {
                        // Subtraction is safe because array lengths are never negative.
                        return lhs.length - rhs.length;
                    }
                };

        public ByteArrayPool(int sizeLimit) {
            mSizeLimit = sizeLimit;
        }

        /**
         * Returns the smallest pooled buffer at least len long, removing it from both views, or a
         * new array. The result may be longer than len and keeps old contents: with 512 and 2048
         * pooled, getBuf(1024) returns the 2048 array.
         */
        public synchronized byte[] getBuf(int len) {
            for (int i = 0; i < mBuffersBySize.size(); i++) {
                byte[] buf = mBuffersBySize.get(i);
                if (buf.length >= len) {
                    mCurrentSize -= buf.length;
                    mBuffersBySize.remove(i);
                    // Arrays use identity equality, so this removes exactly the buffer taken from
                    // the size list.
                    mBuffersByLastUse.remove(buf);
                    return buf;
                }
            }
            return new byte[len];
        }

        /**
         * Returns a buffer to the pool, throwing away old buffers if the pool would exceed its allotted
         * size.
         * @param buf the buffer to return to the pool.
         */
        public synchronized void returnBuf(byte[] buf) {
            // A buffer larger than the whole limit is dropped instead of pooled.
            if (buf == null || buf.length > mSizeLimit) {
                return;
            }
            mBuffersByLastUse.add(buf);
            int pos = Collections.binarySearch(mBuffersBySize, buf, BUF_COMPARATOR);
            if (pos < 0) {
                // binarySearch returns -(insertion point)-1 when no equal length exists; this
                // recovers the insertion point so the size list stays sorted.
                pos = -pos - 1;
            }
            mBuffersBySize.add(pos, buf);
            mCurrentSize += buf.length;
            trim();
        }

        private synchronized void trim() {
            // Evicts oldest-returned buffers first. Example with the 5120 limit: holding 4096 and
            // returning 2048 makes 6144, so the 4096 buffer is evicted.
            while (mCurrentSize > mSizeLimit) {
                byte[] buf = mBuffersByLastUse.remove(0);
                mBuffersBySize.remove(buf);
                mCurrentSize -= buf.length;
            }
        }
    }
    /**
     * Shared 5 KB pool lending both read buffers and output-stream backing arrays to the HTTP
     * methods.
     */
    public static final ByteArrayPool sByteArrayPool = new ByteArrayPool(5*1024);
    
    /**
     * ByteArrayOutputStream whose backing array is borrowed from and returned to a ByteArrayPool,
     * including on each growth.
     */
    public static class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
        private static final int DEFAULT_SIZE = 256;

        private final ByteArrayPool mPool;

        public PoolingByteArrayOutputStream(ByteArrayPool pool) {
            this(pool, DEFAULT_SIZE);
        }

        public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
            mPool = pool;
            // Replaces the inherited protected array with a pooled one of at least 256 bytes; size
            // 100 still requests 256.
            buf = mPool.getBuf(Math.max(size, DEFAULT_SIZE));
        }

        @Override
        public void close() throws IOException {
            // After close the array is null, so the content must be read (e.g. toString) before
            // closing, and nothing may be written afterwards.
            mPool.returnBuf(buf);
            buf = null;
            super.close();
        }

        @Override
        public void finalize() {
            // Returns the array if close was never called; after close it is null, which returnBuf
            // ignores.
            mPool.returnBuf(buf);
        }

        /**
         * Grows to twice the needed size. Example: with 256 bytes held and 1024 to write, it
         * borrows at least 2560 bytes, copies the 256 and returns the old array.
         */
        private void expand(int i) {
            if (count + i <= buf.length) {
                return;
            }
            byte[] newbuf = mPool.getBuf((count + i) * 2);
            System.arraycopy(buf, 0, newbuf, 0, count);
            mPool.returnBuf(buf);
            buf = newbuf;
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int len) {
            // Ensuring capacity first means the superclass write never has to reallocate outside
            // the pool.
            expand(len);
            super.write(buffer, offset, len);
        }

        @Override
        public synchronized void write(int oneByte) {
            expand(1);
            super.write(oneByte);
        }
    }
    
    /**
     * Instances cannot be created; every member is used statically.
     */
    private NetworkUtils() {
	}
}
