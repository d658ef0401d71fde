/*
 * Client side of the order service: each method packs its arguments into request parameters, calls
 * one server endpoint under ServicesAPI.SERVER_URL through SimpleClient, and turns the JSON reply
 * into a ResultVO or a map of named values. Lookups pass a Map to doGet, while most updates pass a
 * NameValuePair list to doPost. Most map-returning methods read result.status first, fill extra
 * keys only on "success", then store the parsed ResultVO under "result". The two attribute lookups
 * instead list files and flag those already in the local folder that downloadFileByID writes to,
 * with isInsideFolder checking the names used for both.
 */
package com.dalratec.app.biz;

import android.content.Context;

import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.HttpDownloader;
import com.dalratec.app.common.JSONUtil;
import com.dalratec.app.common.SimpleClient;
import com.dalratec.app.entity.ConfirmOrder;
import com.dalratec.app.entity.FileEntity;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 订单服务实现类
 * 
 * 
 */
public class OrderBizImpl implements OrderBiz {

	/**
	 * The "appeal" text is read from the reply's product object only when result.status is
	 * "success" and stays null otherwise, so callers should check the ResultVO under "result"
	 * before using it.
	 */
	@Override
	public Map<String, Object> findAQSQQuestionByPid(int pid)
			throws Exception {
		Map<String, Object> userMap = new HashMap<String, Object>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/findAQSQQuestionByPid", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		// The cast needs the reply's top level to be a JSON object, and getJSONObject throws
		// JSONException when "result" is absent, so a malformed reply surfaces as an exception
		// rather than as a failed ResultVO.
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String status = person.getJSONObject("result").getString("status");
		String appeal = null;
		if ("success".equals(status)) {
			appeal = person.getJSONObject("product").getString("appeal");
		}
		// 将返回值中的status和message添加至userMap
		ResultVO rv = JSONUtil.getResult(result);
		userMap.put("result", rv);
		userMap.put("appeal", appeal);
		return userMap;
	}

	/**
	 * Posts the answer text for one order, identified by both osn and odid; the int goes as its
	 * decimal string.
	 */
	@Override
	public ResultVO saveAQSQAnswer(String osn, int odid,
			String materialContent) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("osn", osn));
		params.add(new BasicNameValuePair("odid", String.valueOf(odid)));
		params.add(new BasicNameValuePair("materialContent", materialContent));
		String result = SimpleClient.doPost(
				ServicesAPI.SERVER_URL + "/order/saveAQSQAnswer", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * status is sent as its decimal string, so 3 becomes "3"; only the ResultVO of the reply is
	 * returned.
	 */
	@Override
	public ResultVO updateOrderStatus(String osn, int odid, int status)
			throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("osn", osn));
		params.add(new BasicNameValuePair("odid", String.valueOf(odid)));
		params.add(new BasicNameValuePair("status", String.valueOf(status)));
		String result = SimpleClient.doPost(
				ServicesAPI.SERVER_URL + "/order/updateOrderStatus", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Uses GET, so osn travels in the query parameters rather than a form body.
	 */
	@Override
	public ResultVO cancleOrder(String osn) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("osn", osn);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/cancleOrder", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * The card number is posted under the key "code". On "success" a ConfirmOrder is built from
	 * the pInfo object and stored under "order"; on any other status the "order" key is absent,
	 * whereas findBBOI stores null under it.
	 */
	@Override
	public Map<String, Object> findProductCardStatus(String cardno)
			throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", cardno));
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String result = SimpleClient.doPost(
				ServicesAPI.SERVER_URL + "/order/findproductCardStatus", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
		String status = jsonObject.getJSONObject("result").getString("status");
		if ("success".equals(status)) {
			JSONObject pinfo = jsonObject.getJSONObject("pInfo");
			ConfirmOrder order = new ConfirmOrder();
			order.setProductType(pinfo.getInt("pType"));
			order.setProductName(pinfo.getString("pName"));
			order.setProductCount(pinfo.getInt("pCount"));
			order.setPrice(pinfo.getDouble("price"));
			order.setPid(pinfo.getInt("pid"));
			resultMap.put("order", order);
		}
		// 将返回值中的status和message添加至resultMap
		ResultVO rv = JSONUtil.getResult(result);
		resultMap.put("result", rv);
		return resultMap;
	}

	/**
	 * This endpoint sits under /user although it fills a ConfirmOrder; the pid is taken from the
	 * argument, not from the reply, and "order" is null unless the status is "success".
	 */
	@Override
	public Map<String, Object> findBBOI(int uid, int pid) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		params.put("uid", uid);
		params.put("pid", pid);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/user/findBBOI", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String status = person.getJSONObject("result").getString("status");
		ConfirmOrder order = null;
		if ("success".equals(status)) {
			JSONObject obj = person.getJSONObject("info");
			JSONObject mbiObj = obj.getJSONObject("mbi");
			order = new ConfirmOrder();
			order.setPid(pid);
			order.setDiscount(obj.getDouble("discount"));
			order.setProductCount(obj.getInt("productCount"));
			order.setSubtotal(obj.getDouble("subtotal"));
			order.setProductName(obj.getString("productName"));
			order.setPrice(obj.getDouble("price"));
			order.setJgv(obj.getDouble("Jgv"));
			order.setPrefer(obj.getDouble("prefer"));
			order.setProductType(obj.getInt("productType"));
			// Mbi is an inner class, so it must be created through an existing ConfirmOrder with
			// order.new.
			ConfirmOrder.Mbi mbi = order.new Mbi();
			mbi.setName(mbiObj.getString("name"));
			mbi.setIdentification(mbiObj.getString("identification"));
			mbi.setAddress(mbiObj.getString("address"));
			mbi.setTelephone(mbiObj.getString("telephone"));
			order.setMbi(mbi);
		}
		// 将返回值中的status和message添加至resultMap
		ResultVO rv = JSONUtil.getResult(result);
		resultMap.put("result", rv);
		resultMap.put("order", order);
		return resultMap;
	}

	/**
	 * On failure the map still holds the defaults type -1, odid 0 and osn "", so every key is
	 * present and non-null; on success the three values come from the reply's tao object.
	 */
	@Override
	public Map<String, Object> productCardActive(int uid, String code,
			String name, String telephone, String address,
			String identification) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("identification", identification));
		String result = SimpleClient.doPost(
				ServicesAPI.SERVER_URL + "/order/productCardActive", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String status = person.getJSONObject("result").getString("status");
		int type = -1;
		int odid = 0;
		String osn = "";
		if ("success".equals(status)) {
			JSONObject taoObj = person.getJSONObject("tao");
			type = taoObj.getInt("type");
			odid = taoObj.getInt("odid");
			osn = taoObj.getString("osn");
		}
		// 将返回值中的status和message添加至resultMap
		ResultVO rv = JSONUtil.getResult(result);
		resultMap.put("result", rv);
		resultMap.put("type", type);
		resultMap.put("odid", odid);
		resultMap.put("osn", osn);
		return resultMap;
	}

	/**
	 * Unlike the status-based methods, this stores no ResultVO: when totalCount is zero or
	 * negative the returned map is empty, otherwise it holds "fileList" and "totalCount".
	 */
	@Override
	public Map<String, Object> findAllOAttribute(int odid, Context context) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		params.put("odid", odid);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/findOrdinaryAttribute", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		// The cast needs totalCount to be parsed as a JSON integer; a value org.json reads as Long
		// or Double would throw ClassCastException.
		Integer totalCount = (Integer) person.get("totalCount");
		if (totalCount != null && totalCount > 0) {
			JSONArray resultArray = person.getJSONArray("result");
			List<FileEntity> fileList = new ArrayList<FileEntity>();
			if (resultArray != null && resultArray.length() > 0) {
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject jsonObject = resultArray.getJSONObject(i);
					// 构建FileEntity
					FileEntity fe = new FileEntity();
					fe.setId(jsonObject.getInt("id"));
					fe.setFileName(jsonObject.getString("filename"));
					fe.setFileSize(jsonObject.getString("filesize"));
					fe.setSuffix(jsonObject.getString("filetype"));
					// The local name is filename + "." + filetype, so "report" and "pdf" look for
					// "report.pdf" in the app folder. exist is true only when that name resolves
					// inside the folder and the file is there; && short-circuits, so exists() is
					// not called for a name that leaves the folder.
					String folder = CommonTools.getFilePath(context);
					String localName = fe.getFileName() + "." + fe.getSuffix();
					File file = new File(folder + localName);
					fe.setExist(isInsideFolder(folder, localName) && file.exists());
					fileList.add(fe);
				}
			}
			resultMap.put("fileList", fileList);
			resultMap.put("totalCount", totalCount);
		}
		return resultMap;
	}

	/**
	 * The name is checked before any network call, so a name resolving outside the folder throws
	 * IllegalArgumentException and nothing is fetched; the returned int is whatever
	 * HttpDownloader.downfile reports. The list methods look for fileName + "." + suffix, so a
	 * download is flagged as present later only if filename has that form.
	 */
	@Override
	public int downloadFileByID(int fid, int odid, String filename, Context context) throws Exception {
		String url = ServicesAPI.SERVER_URL + "/order/downloadFileByID?fid=" + fid;
		String folder = CommonTools.getFilePath(context);
		if (!isInsideFolder(folder, filename)) {
			throw new IllegalArgumentException("Invalid file name: " + filename);
		}
		HttpDownloader httpDownLoader = new HttpDownloader();
		int result = httpDownLoader.downfile(url, folder, filename);
		return result;
	}

	/**
	 * Appends name directly to folder with no separator added, canonicalizes the result, then
	 * walks up its parents until one equals the canonical folder. With folder "/d/files/",
	 * "a/b.pdf" has parent /d/files/a, whose parent /d/files matches, giving true; "../b.pdf"
	 * resolves to /d/b.pdf and the walk /d, / never meets /d/files, giving false. A null name
	 * gives false, and canonicalization errors propagate as IOException.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		if (name == null) {
			return false;
		}
		File base = new File(folder).getCanonicalFile();
		// Starting from the parent rather than the resolved file means a name that resolves to the
		// folder itself is never accepted.
		File parent = new File(folder + name).getCanonicalFile().getParentFile();
		while (parent != null) {
			if (parent.equals(base)) {
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}

	/**
	 * Same flow and empty-map rule as findAllOAttribute, but each entry also carries isAdopt,
	 * which getInt requires to be present in every element.
	 */
	@Override
	public Map<String, Object> findFinalAttribute(int odid, Context context) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		params.put("odid", odid);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/findFinalAttribute", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		Integer totalCount = (Integer) person.get("totalCount");
		if (totalCount != null && totalCount > 0) {
			JSONArray resultArray = person.getJSONArray("result");
			List<FileEntity> fileList = new ArrayList<FileEntity>();
			if (resultArray != null && resultArray.length() > 0) {
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject jsonObject = resultArray.getJSONObject(i);
					// 构建FileEntity
					FileEntity fe = new FileEntity();
					fe.setId(jsonObject.getInt("id"));
					fe.setFileName(jsonObject.getString("filename"));
					fe.setFileSize(jsonObject.getString("filesize"));
					fe.setSuffix(jsonObject.getString("filetype"));
					fe.setIsAdopt(jsonObject.getInt("isAdopt"));
					String folder = CommonTools.getFilePath(context);
					String localName = fe.getFileName() + "." + fe.getSuffix();
					File file = new File(folder + localName);
					fe.setExist(isInsideFolder(folder, localName) && file.exists());
					fileList.add(fe);
				}
			}
			resultMap.put("fileList", fileList);
			resultMap.put("totalCount", totalCount);
		}
		return resultMap;
	}

	/**
	 * question and answer are read from the reply's aqsq object only on "success" and are null
	 * otherwise.
	 */
	@Override
	public Map<String, Object> findAQSQ(int odid) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		params.put("odid", odid);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/findAQSQ", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String status = person.getJSONObject("result").getString("status");
		String question = null;
		String answer = null;
		if ("success".equals(status)) {
			JSONObject orderObj = person.getJSONObject("aqsq");
			question = orderObj.getString("question");
			answer = orderObj.getString("answer");
		}
		// 将返回值中的status和message添加至resultMap
		ResultVO rv = JSONUtil.getResult(result);
		resultMap.put("result", rv);
		resultMap.put("question", question);
		resultMap.put("answer", answer);
		return resultMap;
	}

	/**
	 * Posts the new aqsq text for one order and returns only the parsed ResultVO.
	 */
	@Override
	public ResultVO updateAqsq(int odid, String aqsq) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("odid", String.valueOf(odid)));
		params.add(new BasicNameValuePair("aqsq", aqsq));
		String result = SimpleClient.doPost(
				ServicesAPI.SERVER_URL + "/order/updateAQSQ", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Unlike the other lookups, vcode is read from the top level of the reply, not from a nested
	 * object, and stays null unless the status is "success".
	 */
	@Override
	public Map<String, Object> findValidateCode(int uid) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		params.put("uid", uid);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/findValidateCode", params);
		// 对返回值进行解析
		JSONTokener jsonParser = new JSONTokener(result);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String status = person.getJSONObject("result").getString("status");
		String vcode = null;
		if ("success".equals(status)) {
			vcode = person.getString("vcode");
		}
		// 将返回值中的status和message添加至resultMap
		ResultVO rv = JSONUtil.getResult(result);
		resultMap.put("result", rv);
		resultMap.put("vcode", vcode);
		return resultMap;
	}

	/**
	 * Sent with GET, so inputCode appears in the query parameters; the check's outcome is reported
	 * only through the ResultVO.
	 */
	@Override
	public ResultVO validateOperation(int odid, String inputCode) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("odid", odid);
		params.put("inputCode", inputCode);
		String result = SimpleClient.doGet(
				ServicesAPI.SERVER_URL + "/order/validateOperation", params);
		return JSONUtil.getResult(result);
	}

	/**
	 * Each float score goes through String.valueOf, so 4.5f is sent as "4.5" and 5f as "5.0";
	 * content is posted unchanged.
	 */
	@Override
	public ResultVO orderDiscuss(int odid, float score1, float score2, float score3, float score4, String content) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("odid", String.valueOf(odid)));
		params.add(new BasicNameValuePair("score1", String.valueOf(score1)));
		params.add(new BasicNameValuePair("score2", String.valueOf(score2)));
		params.add(new BasicNameValuePair("score3", String.valueOf(score3)));
		params.add(new BasicNameValuePair("score4", String.valueOf(score4)));
		params.add(new BasicNameValuePair("content", content));
		String result = SimpleClient.doPost(
				ServicesAPI.SERVER_URL + "/order/orderDiscuss", params);
		return JSONUtil.getResult(result);
	}
}
