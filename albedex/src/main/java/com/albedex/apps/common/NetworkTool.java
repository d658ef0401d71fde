/*
 * Holds one process-wide Apache HttpClient cookie store in a public static field.
 */
package com.albedex.apps.common;

import org.apache.http.client.CookieStore;

public class NetworkTool {

	/**本地cookie信息
	*/
	public static CookieStore cookieStore;
	
}
