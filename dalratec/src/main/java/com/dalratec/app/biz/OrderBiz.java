package com.dalratec.app.biz;

import android.content.Context;

import com.dalratec.app.entity.ResultVO;

import java.util.Map;

/**
 * Order operations. Every call may throw, and results come back either as a ResultVO or as a Map
 * whose keys the implementation defines.
 */
public interface OrderBiz {
	/**
	 * 保存安全问答答案
	 * 
	 * @param osn
	 * @param sqid
	 * @param answer
	 * @throws Exception
	 */
	public ResultVO saveAQSQAnswer(String osn, int sqid, String answer) throws Exception;

	/**
	 * 获取产品安全问题列表
	 * 
	 * @param pid
	 * @throws Exception
	 */
	public Map<String, Object> findAQSQQuestionByPid(int pid) throws Exception;

	Map<String, Object> findAQSQ(int odid) throws Exception;

	public ResultVO updateOrderStatus(String osn, int payType, int payStatus) throws Exception;

	public ResultVO updateAqsq(int pid, String answer) throws Exception;

	/**
	 * 根据属性ID获取属性值对象组
	 * 
	 * @param tagid
	 * @throws Exception
	 */
	public Map<String, Object> findAllOAttribute(int tagid, Context context) throws Exception;

	/**
	 * 获取已选属性集合
	 * 
	 * @param pid
	 * @return full attribute value
	 * @throws Exception
	 */
	public Map<String, Object> findFinalAttribute(int pid, Context context) throws Exception;

	/**
	 * 查询订单,业务订单信息
	 * 
	 * @param oid
	 * @param tid
	 * @throws Exception
	 */
	Map<String, Object> findBBOI(int oid, int tid) throws Exception;

	Map<String, Object> findValidateCode(int orderid) throws Exception;

	ResultVO validateOperation(int tid, String code) throws Exception;

	ResultVO cancleOrder(String osn) throws Exception;

	/**
	 * Four separate scores are passed alongside the free-text content.
	 */
	ResultVO orderDiscuss(int oid, float score1, float score2, float score3, float score4, String content)
			throws Exception;

	public Map<String, Object> findProductCardStatus(String productCardNo) throws Exception;

	public Map<String, Object> productCardActive(int pid, String productCardNo, String productCardPwd, String name,
			String idNo, String maintainAddress) throws Exception;

	public int downloadFileByID(int attachId,int sign,String savePath,Context context) throws Exception;
}
