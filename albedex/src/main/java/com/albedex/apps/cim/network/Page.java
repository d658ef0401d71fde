package com.albedex.apps.cim.network;

/***
 * 分页信息 (推送接口的回复不分页)
 **/
public class Page {
}
