/*
 * Callback contract for one HTTP API call, supplying its parameters and receiving start, success
 * and failure notifications.
 */
package com.albedex.apps.cim.network;

import java.util.List;
import java.util.Map;

public interface HttpAPIResponser {
	public Map<String, Object> getRequestParams();

	public void onRequest();

	public void onSuccess(Object data, List<?> obj, Page page,
                          String optCode, String msg);

	public void onFailed(Exception ex);

}
