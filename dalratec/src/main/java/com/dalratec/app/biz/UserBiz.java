/*
 * Declares the account-side calls the app makes: sign-in, registration and password reset with
 * verification codes, profile and head image, message and order history, file uploads, recharge
 * and consume logs, and update checks. Results come back as a ResultVO, a Map of named values, a
 * Bitmap or a boolean, and every method declares throws Exception, so callers must handle failures
 * themselves.
 */
package com.dalratec.app.biz;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.entity.UserInfo;

import java.io.File;
import java.util.Map;

public interface UserBiz {

	public Map<String, Object> login(String telephone, String password)
			throws Exception;

	public Map<String, Object> findUserInfo(int uid) throws Exception;

	public ResultVO saveUserInfo(UserInfo user) throws Exception;

	public ResultVO findVcodeForTelephone(String telephone) throws Exception;

	public ResultVO register(String telephone, String password, String vCode)
			throws Exception;

	public ResultVO resetPassword(String telephone, String password,
			String vCode) throws Exception;
	
	public ResultVO resetPasswordVerify(String telephone, String verifyCode)
			throws Exception;

	public ResultVO sendMail(String content) throws Exception;

	public ResultVO identifyingCode(String accountName, String verifyCode)
			throws Exception;

	public Map<String, Object> findUserHistoryMsg(int uid, int start, int limit) throws Exception;

	/**
	 * Needs a Context alongside the url, name and type to produce the image, as do getUserHead and
	 * findProductImgByPid.
	 */
	public Bitmap findMsgImage(Context context, String url, String name,
			String type) throws Exception;

	public Map<String, Object> findOrderStatusCount(int uid) throws Exception;

	/**
	 * Overloaded by the three-argument uploadFile, which adds only an int status; both report the
	 * outcome as a boolean.
	 */
	public boolean uploadFile(File file, int uid) throws Exception;

	public Map<String, Object> loadHistoryO(int uid, int start, int limit) throws Exception;

	public Map<String, Object> findOdlistByUid(int uid, int status, Context context) throws Exception;

	public ResultVO telephoneAuth(String telephone, int uid, String verifyCode)
			throws Exception;

	public Bitmap getUserHead(Context context, int uid) throws Exception;

	public boolean uploadFile(File file, int uid, int status) throws Exception;

	public Bitmap findProductImgByPid(Context context, int imgId)
			throws Exception;

	public Map<String, Object> findMyLjg(int uid) throws Exception;

	public Map<String, Object> findMyVoucher(int uid) throws Exception;

	public Map<String, Object> checkUpdate() throws Exception;

	/**
	 * Returns nothing, so a caller learns of failure only through the thrown exception.
	 */
	public void uesrLogout(Context context, int uid) throws Exception;

	public Map<String, Object> findConsumeLogList(int userId, Context context) throws Exception;

	public Map<String, Object> findRechargeLogList(int userId) throws Exception;

	public Map<String, Object> findPreperPrice(String perPriceJson) throws Exception;
}
