/*
 * Stand-in for an outside class that no registry serves: names this machine.
 */
package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {

	/**
	 * This machine's fully qualified host name.
	 */
	public static String getFQLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost().getCanonicalHostName();
	}
}
