/*
 * Implements the user, order, chat-history and account calls by sending form POSTs or query GETs
 * to ServicesAPI.SERVER_URL through SimpleClient and turning each JSON reply into entities, a
 * ResultVO or a map with fixed string keys. Most methods read the reply twice: once with
 * JSONTokener for the data fields and once through JSONUtil.getResult for the status wrapper that
 * callers get back. List methods fill their map only when totalCount is positive, so an empty map
 * means no rows. Login also writes cookies into the WebView CookieManager, and the order and
 * consume lists fetch one product image per row.
 */
package com.dalratec.app.biz;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalratec.app.common.JSONUtil;
import com.dalratec.app.common.SimpleClient;
import com.dalratec.app.dao.impl.MUserinfoDAOImpl;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.FormFile;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.OrderEntity;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.entity.UserInfo;
import com.dalratec.app.entity.Voucher;
import com.dalratec.app.global.ServicesAPI;
import com.dalratec.app.image.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserBizImpl implements UserBiz {

	/**
	 * Posts j_username and j_password to the Spring Security check path and returns a map holding
	 * "result" (a ResultVO) and "muserinfo" (an MUserinfo, or null when the reply status is not
	 * success). The stored account and password are the caller's arguments; only id and status
	 * come from the reply.
	 */
	@Override
	public Map<String, Object> login(String username, String password)
			throws Exception {
		Map<String, Object> userMap= new HashMap<String, Object>();
		// 参数列表
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		 
		params.add(new BasicNameValuePair("j_username", username));
		params.add(new BasicNameValuePair("j_password", password));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/j_spring_security_check", params);
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		
		// getJSONObject and getString throw JSONException when the reply has no result object or
		// no status, so a malformed reply ends the call with an exception rather than a failed
		// ResultVO.
		String status=person.getJSONObject("result").getString("status");//登录结果 
		
		MUserinfo user =null;
		if("success".equals(status)){
			JSONObject  muserinfoObj = person.getJSONObject("muserinfo");
			 
			user= new MUserinfo();
			user.setId(muserinfoObj.getInt("id"));
			user.setAccount(username);
			user.setPassword(password);
			user.setStatus(muserinfoObj.getInt("status"));	
		}
		
		// The description is replaced on success, so callers see the fixed login text rather than
		// whatever the server put in desc.
		ResultVO rv= JSONUtil.getResult(result);//登录结果 
		if("success".equals(rv.getStatus())){
			rv.setDesc("登录成功");
			// Two cookies are set for the check URL, one per call, because setCookie takes a
			// single name=value pair; a user with id 42 and account 13800000000 yields "USERID=42"
			// and "ACCOUNT=13800000000".
			CookieManager cookieManager = CookieManager.getInstance();
			String userId="USERID="+user.getId();
			String account="ACCOUNT="+user.getAccount();
		    
			// stopSync pauses the periodic cookie sync while both cookies are written, and sync
			// afterwards asks for them to be persisted together.
			CookieSyncManager.getInstance().stopSync();
			cookieManager.setCookie(ServicesAPI.SERVER_URL + "/j_spring_security_check",userId);
			cookieManager.setCookie(ServicesAPI.SERVER_URL + "/j_spring_security_check",account);

			CookieSyncManager.getInstance().sync();
		}
		
		userMap.put("result", rv);
		userMap.put("muserinfo", user);
		
		return userMap;
	}

	/**
	 * Asks the server for a verification code for the phone number; the type string is passed
	 * through unchanged, so the caller picks which flow the code is for.
	 */
	@Override
	public ResultVO identifyingCode(String username,String type) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phoneNumber", username));
		params.add(new BasicNameValuePair("type",type));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/p/identifying_code", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Registers with phone number, password and the verification code; the password goes in the
	 * form body as given.
	 */
	@Override
	public ResultVO register(String username, String password,String vCode) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phoneNumber", username));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("vcode", vCode));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/p/register", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Checks the phone number and code pair before a reset, without sending a new password;
	 * resetPassword then sends all three.
	 */
	@Override
	public ResultVO resetPasswordVerify(String username,String vCode)
			throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phoneNumber", username));
		params.add(new BasicNameValuePair("vcode", vCode));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/p/resetVerifyPassword", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Sends the new password together with the same code, so the server can check the code again
	 * on the final step.
	 */
	@Override
	public ResultVO resetPassword(String username, String password,String vCode) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phoneNumber", username));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("vcode", vCode));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/p/resetPassword", params);
		return JSONUtil.getResult(result);
	}
	/**
	 * The uid is appended as a path segment, e.g. uid 7 gives /p/user_head_portrait/7; the null
	 * second argument gives ImageUtil no local file path for this image.
	 */
	@Override
	public Bitmap getUserHead(Context context,int uid) throws Exception {

		return ImageUtil.getImagePath(context, null, ServicesAPI.SERVER_URL + "/p/user_head_portrait/"+uid);
	}

	/**
	 * Loads one batch of chat history for a session id and returns "cmeList" and "totalCount", or
	 * an empty map when totalCount is zero.
	 */
	@Override
	public Map<String, Object> findUserHistoryMsg(int sid, int page, int size)
			throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("sid", sid);
		 // The page argument is sent under the key loadedCount, so its meaning is whatever the
		 // server gives that key.
		 params.put("loadedCount", page);
		 params.put("size", size);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/ichat/load_history", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 // The cast needs the value held as an Integer; a number JSONObject keeps as Long or
		 // Double would throw ClassCastException here.
		 Integer totalCount=(Integer)  person.get("totalCount");
		 if(totalCount!=null && totalCount>0){
			 JSONArray resultArray = person.getJSONArray("result");  
			 List<ChatMsgEntity> cmeList =new ArrayList<ChatMsgEntity>();
			 for (int i = 0; i < resultArray.length(); i++) {  
				 JSONObject jsonObject = resultArray.getJSONObject(i); 
				 ChatMsgEntity cme=new ChatMsgEntity();
				 cme.setDate((String)jsonObject.get("dateCreate"));
				 int msgType=jsonObject.getInt("msgType");
				 
				 cme.setText((String)jsonObject.get("msg"));
				 cme.setSenderKey(jsonObject.getInt("senderKey"));
				 cme.setMsgType(msgType);
				 
				 // msgType 0 is plain text and reads no file fields; every other type must carry
				 // fileName or the cast and get throw.
				 if(msgType!=0){
					 
					 String fileName=(String)jsonObject.get("fileName"); 
					//fileDir在获取图片、下载文件要用
					 switch (msgType) {
					case 1:
						
						// Cuts at the first ".mp3", so "clip.mp3" becomes "clip" and "a.mp3.mp3"
						// becomes "a"; the trimmed name then replaces the message text.
						if(fileName.endsWith(".mp3")){
							fileName=fileName.substring(0,fileName.indexOf(".mp3"));
						}
						cme.setText(fileName);
						// For type 1 the reply's size string is stored in the time field, which is
						// where callers read it back.
						cme.setTime((String)jsonObject.get("size"));//文件大小
						break;
					case 2:
						// Only type 2 keeps fileDir, which findMsgImage later puts into the
						// /ichat/file/ path to fetch the picture.
						cme.setFileDir(jsonObject.getString("fileDir"));
						
						break;
					default:
						break;
					}

					// Set after the switch, so for type 1 the stored file name is the one with
					// ".mp3" removed.
					cme.setFileName(fileName);
				}
				//anywhere 为 0 或 1 时 comMeg 为 true
			if(((Integer)jsonObject.get("anywhere")).equals(0)||((Integer)jsonObject.get("anywhere")).equals(1)){
					cme.setComMeg(true);
	
			}else{
				cme.setComMeg(false);
	
			}
			cmeList.add(cme);
		 }
		 resultMap.put("cmeList", cmeList);
		 resultMap.put("totalCount", totalCount);
	  }
		return resultMap;
	}

	/**
	 * Same parsing as findUserHistoryMsg but keyed by odid and sent to load_history_o; the comMeg
	 * flag is worked out before the file fields instead of after, with the same result.
	 */
	@Override
	public Map<String, Object> loadHistoryO(int odid, int page, int size)
			throws Exception {
		
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("odid", odid);
		 params.put("loadedCount", page);
		 params.put("size", size);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/ichat/load_history_o", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 Integer totalCount=(Integer)  person.get("totalCount");
		 if(totalCount!=null && totalCount>0){
			 JSONArray resultArray = person.getJSONArray("result");  
			 List<ChatMsgEntity> cmeList =new ArrayList<ChatMsgEntity>();
			 for (int i = 0; i < resultArray.length(); i++) {  
				 JSONObject jsonObject = resultArray.getJSONObject(i);
				 ChatMsgEntity cme=new ChatMsgEntity();
				 // For type 1 this text is overwritten below by the trimmed file name.
				 cme.setText((String)jsonObject.get("msg"));
				 cme.setDate((String)jsonObject.get("dateCreate"));
				 int msgType=jsonObject.getInt("msgType");
				 cme.setSenderKey(jsonObject.getInt("senderKey"));
				 cme.setMsgType(msgType);
					if(((Integer)jsonObject.get("anywhere")).equals(0)||((Integer)jsonObject.get("anywhere")).equals(1)){
						cme.setComMeg(true);
		
					}else{
						cme.setComMeg(false);
		
	
					}
					if(msgType!=0){
				    	String fileName=(String)jsonObject.get("fileName"); 
						//fileDir在获取图片、下载文件要用
						 switch (msgType) {
						case 1:
							if(fileName.endsWith(".mp3")){
								fileName=fileName.substring(0,fileName.indexOf(".mp3"));
							}
							cme.setText(fileName);
							cme.setTime((String)jsonObject.get("size"));//文件大小
							break;
						case 2:
							cme.setFileDir(jsonObject.getString("fileDir"));
							
							break;
						default:
							break;
						}

						cme.setFileName(fileName);
					}
					
				cmeList.add(cme);
			}
			resultMap.put("cmeList", cmeList);
			resultMap.put("totalCount", totalCount);
		  }
		return resultMap;
	}

	/**
	 * Loads the orders of a user filtered by status and returns "orderList" and "totalCount"; each
	 * row also triggers a blocking image request through findProductImgByPid.
	 */
	@Override
	public Map<String, Object> findOdlistByUid(int uid, int status,Context context)
			throws Exception {

		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("status", status);
		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/p/findODListByUID", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 Integer totalCount=(Integer)  person.get("totalCount");
		 if(totalCount!=null && totalCount>0){
			 JSONArray resultArray = person.getJSONArray("result");  
			 List<OrderEntity> orderList =new ArrayList<OrderEntity>();
			 for (int i = 0; i < resultArray.length(); i++) {  
				 JSONObject jsonObject = resultArray.getJSONObject(i);
				 OrderEntity order=new OrderEntity();
				 int pid=jsonObject.getInt("pid");
				 order.setPid(pid);
				 order.setPrice(jsonObject.getDouble("price"));
				 order.setProName(jsonObject.getString("productName"));
				 // dateCreate is the default timestamp; the default branch below replaces it with
				 // dateFinished.
				 order.setDatetime(jsonObject.getString("dateCreate"));
				 order.setOsn(jsonObject.getString("osn"));
				 order.setStatus(jsonObject.getInt("status"));
				 // The branch follows the requested status, not each row's own status, so every
				 // row must carry the fields of that branch; status 0 or any value above 3, e.g.
				 // 4, takes the default branch and needs dateFinished.
				 switch (status) {
				case 1:
					order.setUname(jsonObject.getString("uname"));
					order.setTelephone(jsonObject.getString("telephone"));
					break;
				case 2:
					order.setTimes(jsonObject.getInt("times"));
					order.setOdid(jsonObject.getInt("odid"));
					order.setUnit(jsonObject.getString("unit"));
					order.setProDetail(jsonObject.getString("introduction"));
					break;
				case 3:
					order.setOdid(jsonObject.getInt("odid"));
					order.setProDetail(jsonObject.getString("introduction"));
					order.setLastMessage(jsonObject.getString("lastMessage"));
					order.setLastMessageTime(jsonObject.getString("lastMessageTime"));
					break;
				default:
					order.setOdid(jsonObject.getInt("odid"));
					order.setUnit(jsonObject.getString("unit"));
					order.setProDetail(jsonObject.getString("introduction"));
					order.setDatetime(jsonObject.getString("dateFinished"));
					break;
				}
				
				// Any failure while fetching one image ends the whole call, so no partial list is
				// returned.
				order.setProImage(findProductImgByPid(context, pid));
				orderList.add(order);
			}
			resultMap.put("orderList", orderList);
			resultMap.put("totalCount", totalCount);
		  }
		return resultMap;
	}

	/**
	 * Returns the per-status order counts under unPayment, unUse, finished and handling when the
	 * reply succeeds; "result" is always present, so callers check it before reading the counts.
	 */
	@Override
	public Map<String, Object> findOrderStatusCount(int uid) throws Exception {

		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> countMap= new HashMap<String, Object>();
		 

		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/p/findOrder_status_count", params);
		 // Parsed before the status check so the ResultVO reaches the caller on failure too.
		 ResultVO resultVO= JSONUtil.getResult(result);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 String status=person.getJSONObject("result").getString("status");
		 if("success".equals(status)){
			 JSONObject obj=person.getJSONObject("order_status_count");
			 countMap.put("unPayment", obj.getInt("unPayment"));
			 countMap.put("unUse", obj.getInt("unUse"));
			 countMap.put("finished", obj.getInt("finished"));
			 countMap.put("handling", obj.getInt("handling"));
			 
		 }
		 countMap.put("result", resultVO);
		return countMap;
	}

	/**
	 * The pid goes into the query string, e.g. pid 15 gives findProductImgByPid?pid=15, with no
	 * local path given to ImageUtil.
	 */
	@Override
	public Bitmap findProductImgByPid(Context context,int pid) throws Exception {
	
		return ImageUtil.getImagePath(context,null, ServicesAPI.SERVER_URL + "/p/findProductImgByPid?pid="+pid);
	}

	/**
	 * Builds /ichat/file/<fileDir>?fname=<fname>, e.g. fileDir "a" and fname "b.jpg" give
	 * /ichat/file/a?fname=b.jpg; filePath is handed to ImageUtil as its local path argument.
	 */
	@Override
	public Bitmap findMsgImage(Context context, String fileDir,String filePath, String fname)
			throws Exception {

		return ImageUtil.getImagePath(context, filePath, ServicesAPI.SERVER_URL + "/ichat/file/"+fileDir+"?fname="+ fname);
	}

	/**
	 * Sends no request and leaves the login cookies as they are; it only deletes the
	 * MUserinfoDAOImpl rows whose id matches uid.
	 */
	@Override
	public void uesrLogout(Context context, int uid) throws Exception {
		MUserinfoDAOImpl daoImpl = new MUserinfoDAOImpl(context);
		daoImpl.delete("id=?", new String[] { String.valueOf(uid) });
	}

	/**
	 * Posts uid, nickname, realname and address from the UserInfo; uid is turned into text because
	 * form values are strings.
	 */
	@Override
	public ResultVO saveUserInfo(UserInfo info) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", String.valueOf(info.getUid())));
		params.add(new BasicNameValuePair("nickname",info.getNickname()));
		params.add(new BasicNameValuePair("realname", info.getRealname()));
		params.add(new BasicNameValuePair("address", info.getAddress()));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/user/saveMyInfo", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Returns "result" and "UserInfo", the latter null unless the reply status is success; the key
	 * starts with a capital U, which callers must match.
	 */
	@Override
	public Map<String, Object> findUserInfo(int uid) throws Exception {

		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findMyInfo", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 String status=person.getJSONObject("result").getString("status");
		 
		 UserInfo user =null;
		 if("success".equals(status)){
			  JSONObject  userObj = person.getJSONObject("myInfo");
			  user=new UserInfo();
			  user.setPhone(userObj.getString("telephone"));
			  user.setIsValidate(userObj.getInt("telephoneIsValidate"));
			  user.setNickname(userObj.getString("nickname"));
			  user.setRealname(userObj.getString("realname"));
			  user.setAddress(userObj.getString("address"));
		 }
		 ResultVO resultVO= JSONUtil.getResult(result);
		 resultMap.put("result", resultVO);
		 resultMap.put("UserInfo", user);
		 return resultMap;
	}


	/**
	 * Uploads one file as multipart form data with the uid as a plain field and returns
	 * SimpleClient's boolean as the outcome.
	 */
	@Override
	public boolean uploadFile(File file, int uid) throws Exception {
		
		 Map<String,String> params=new HashMap<String,String>();
		 params.put("uid", String.valueOf(uid));
		 // FormFile gets the file's own name, the file, the label "photo" and the content type
		 // "multipart/form-data".
		 FormFile formFile=new FormFile(file.getName(),file, "photo", "multipart/form-data");

		
		return SimpleClient.uploadFile(ServicesAPI.SERVER_URL + "/user/savePhoto", params, new FormFile[]{ formFile});
	}

	/**
	 * Overload for order files: sends odid and anywhere as fields and labels the part "file" with
	 * the type application/msword, whatever the file holds.
	 */
	@Override
	public boolean uploadFile(File file, int odid,int anywhere) throws Exception {
		 Map<String,String> params=new HashMap<String,String>();
		 params.put("odid", String.valueOf(odid));
		 params.put("anywhere", String.valueOf(anywhere));
		 FormFile formFile=new FormFile(file.getName(),file, "file", "application/msword");
		return SimpleClient.uploadFile(ServicesAPI.SERVER_URL + "/order/uploadFile", params,new FormFile[]{ formFile});
	}

	/**
	 * Reads the myLjg object on success; the result map uses the same "result" and "UserInfo" keys
	 * as findUserInfo.
	 */
	@Override
	public Map<String, Object> findMyLjg(int uid) throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findMyLJG", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 String status=person.getJSONObject("result").getString("status");
		 
		 UserInfo user =null;
		 if("success".equals(status)){
			  JSONObject  userObj = person.getJSONObject("myLjg");
			  user=new UserInfo();
			  user.setAccount(userObj.getString("account"));
			  user.setRechargeAmount(userObj.getDouble("rechargeAmount"));
			  // consumeAmount and balance arrive as strings and go through Float.valueOf, so a
			  // non-numeric value throws NumberFormatException, while rechargeAmount is read as a
			  // JSON double.
			  user.setConsumeAmount(Float.valueOf(userObj.getString("consumeAmount")));
			  user.setBalance(Float.valueOf(userObj.getString("balance")));
			  user.setVoucherCount(userObj.getInt("voucherCount"));
			  
		 }
		 ResultVO resultVO= JSONUtil.getResult(result);
		 resultMap.put("result", resultVO);
		 resultMap.put("UserInfo", user);
		return resultMap;
	}

	/**
	 * Returns consumed orders as "orderList" and "totalCount"; like findOdlistByUid it makes one
	 * image request per row, keyed by the row's pid.
	 */
	@Override
	public Map<String, Object> findConsumeLogList(int uid,Context context) throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findConsumeLogList", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 Integer totalCount=(Integer)  person.get("totalCount");
		 if(totalCount!=null && totalCount>0){
			 JSONArray resultArray = person.getJSONArray("result");  
			 List<OrderEntity> orderList =new ArrayList<OrderEntity>();
			 for (int i = 0; i < resultArray.length(); i++) {  
				 JSONObject jsonObject = resultArray.getJSONObject(i);
				 OrderEntity order=new OrderEntity();
				 order.setProName(jsonObject.getString("productName"));
				 order.setOsn(jsonObject.getString("osn"));
				 order.setPrice(jsonObject.getDouble("price"));
				 order.setDatetime(jsonObject.getString("dateCreate"));
				 order.setStatus(jsonObject.getInt("status"));
				 
				 order.setProImage(findProductImgByPid(context, jsonObject.getInt("pid")));

				orderList.add(order);
			}
			resultMap.put("orderList", orderList);
			resultMap.put("totalCount", totalCount);
		  }
		return resultMap;
	}

	/**
	 * Recharge rows reuse OrderEntity: remarks goes into the product name and amount into the
	 * price, and no image is fetched.
	 */
	@Override
	public Map<String, Object> findRechargeLogList(int uid) throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findRechargeLogList", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 Integer totalCount=(Integer)  person.get("totalCount");
		 if(totalCount!=null && totalCount>0){
			 JSONArray resultArray = person.getJSONArray("result");  
			 List<OrderEntity> orderList =new ArrayList<OrderEntity>();
			 for (int i = 0; i < resultArray.length(); i++) {  
				 JSONObject jsonObject = resultArray.getJSONObject(i);
				 OrderEntity order=new OrderEntity();
				 order.setOsn(jsonObject.getString("osn"));
				 order.setProName(jsonObject.getString("remarks"));
				 order.setPrice(jsonObject.getDouble("amount"));
				 order.setDatetime(jsonObject.getString("dateCreate"));
				 order.setStatus(jsonObject.getInt("status"));
				orderList.add(order);
			}
			resultMap.put("orderList", orderList);
			resultMap.put("totalCount", totalCount);
		  }
		return resultMap;
	}

	/**
	 * Returns vouchers under "Voucher_list" together with "totalCount", or an empty map when the
	 * count is zero.
	 */
	@Override
	public Map<String, Object> findMyVoucher(int uid) throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 params.put("uid", uid);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findMyVoucher", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 Integer totalCount=(Integer)  person.get("totalCount");
		 if(totalCount!=null && totalCount>0){
			 JSONArray resultArray = person.getJSONArray("result");  
			 List<Voucher> voucherList =new ArrayList<Voucher>();
			 for (int i = 0; i < resultArray.length(); i++) {  
				 JSONObject jsonObject = resultArray.getJSONObject(i);
				 Voucher voucher=new Voucher();
				 voucher.setId(jsonObject.getInt("id"));
				 voucher.setAmount(jsonObject.getDouble("amount"));
				 voucher.setStatus(jsonObject.getInt("status"));
				 voucher.setDateUse(jsonObject.getString("dateUse"));
				 voucher.setDateExpiration(jsonObject.getString("dateExpiration"));
				 
				 voucherList.add(voucher);
			}
			resultMap.put("Voucher_list", voucherList);
			resultMap.put("totalCount", totalCount);
		  }
		return resultMap;
	}

	/**
	 * Looks up a price for a code; codePrice is read from the top level of the reply, not from
	 * result, and is put in the map only on success.
	 */
	@Override
	public Map<String, Object> findPreperPrice(String code) throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 
		 params.put("code", code);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findPreperPrice", params);
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 String status=person.getJSONObject("result").getString("status");

		 if("success".equals(status)){
			  
			  resultMap.put("codePrice", person.getDouble("codePrice"));
		 }
		 ResultVO rv= JSONUtil.getResult(result);
		 resultMap.put("result", rv);
		return resultMap;
	}

	/**
	 * Unlike identifyingCode this sends a GET with the number under the key telephone.
	 */
	@Override
	public ResultVO findVcodeForTelephone(String telephone) throws Exception {
		 Map<String, Object> params = new HashMap<String, Object>();
		 params.put("telephone", telephone);
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/user/findVcodeForTelephone", params);
		 return JSONUtil.getResult(result);
	}

	/**
	 * The code is posted under inputCode, next to uid and telephone.
	 */
	@Override
	public ResultVO telephoneAuth(String telephone, int uid,String vCode)
			throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.add(new BasicNameValuePair("inputCode", vCode));
		params.add(new BasicNameValuePair("telephone", telephone));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/user/telephoneAuth", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Sends a GET with no parameters; on success the five app_info strings, including chatIp, are
	 * copied into the map, and "result" is added in every case.
	 */
	@Override
	public Map<String, Object> checkUpdate() throws Exception {
		
		 String result = SimpleClient.doGet(ServicesAPI.SERVER_URL + "/p/check_update", null);
		 Map<String, Object> resultMap= new HashMap<String, Object>();
		 JSONTokener jsonParser = new JSONTokener(result);
		 JSONObject  person = (JSONObject) jsonParser.nextValue(); 
		 String status=person.getJSONObject("result").getString("status");
		 if("success".equals(status)){
			  JSONObject obj=person.getJSONObject("app_info");
			  String apkVersion=obj.getString("apk_version");
			  String apkUrl=obj.getString("apk_url");
			  String chatIp=obj.getString("chat_ip");
			  String apkNews=obj.getString("apk_news");
			  String apkDate=obj.getString("apk_date");
			  resultMap.put("apkVersion", apkVersion);
			  resultMap.put("apkUrl", apkUrl);
			  resultMap.put("chatIp", chatIp);
			  resultMap.put("apkNews", apkNews);
			  resultMap.put("apkDate", apkDate);
		 }

		 ResultVO rv= JSONUtil.getResult(result);
		 resultMap.put("result", rv);
		return  resultMap;
	}

	/**
	 * Posts the text as a single content field and returns only the status wrapper.
	 */
	@Override
	public ResultVO sendMail(String content) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", content));
		String result = SimpleClient.doPost(ServicesAPI.SERVER_URL + "/p/sendMail", params);
		return JSONUtil.getResult(result);
	}

}
