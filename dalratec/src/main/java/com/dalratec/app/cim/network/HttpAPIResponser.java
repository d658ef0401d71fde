package com.dalratec.app.cim.network;

import java.util.List;
import java.util.Map;

/**
 * @description 请求数据接口
 */
public interface HttpAPIResponser {

	/**
	 * 请求服务器参数
	 * 
	 * @return
	 */
	public Map<String, Object> getRequestParams();

	/**
	 * 请求之前，一般用于显示加载图片
	 */
	public void onRequest();

	/**
	 * 请求成功
	 * @param responseData
	 * @param responseObjects
	 * @param page
	 * @param description
	 * @param code
	 */
	public void onSuccess(Object responseData, List<?> responseObjects, Page page, String description, String code);

	/**
	 * 请求失败
	 * @param exception
	 */
	public void onFailed(Exception exception);

}
