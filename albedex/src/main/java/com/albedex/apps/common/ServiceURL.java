/*
 * Central table of server endpoints. The HTTP base address and the CIM push host and port are read
 * from JVM system properties once, when the interface is first initialized, and every endpoint
 * constant except GET_PRODUCTS_VERSION appends a fixed path to SERVER_URL. Because SERVER_URL is
 * not a compile-time constant, those concatenations also run at initialization, so changing the
 * properties later alters none of the constants.
 */
package com.albedex.apps.common;

/**
 * Fields of an interface are implicitly public, static and final, so code reads them as
 * ServiceURL.NAME or by implementing the interface. Several values are prefixes rather than whole
 * URLs: GET_PRODUCTS, APP_ORDER_PAY, APP_PRODUCT_BUY and USER_HEAD_PORTRAIT end in a slash, and
 * FIND_CATEGORY_IMG_BY_ID and FIND_PRODUCT_IMG_BY_PID end in an open query parameter, so each
 * needs a path segment or id value appended before use.
 */
public interface ServiceURL {

    /**
     * System.getProperty returns the default when server.url is unset. Every path below begins
     * with a slash, so the base must be given without a trailing one; a base ending in a slash
     * would make GET_VERSION contain a doubled slash before p/getVersion.
     */
    public static final String SERVER_URL = System.getProperty("server.url", "http://app.example");

    /**
     * Kept apart from SERVER_URL and not derived from it, so the push connection and the HTTP API
     * can point at different machines; the value is a plain string with no format check here.
     */
    public static final String CIM_SERVER_HOST = System.getProperty("cim.host", "203.0.113.10");// IP地址
    /**
     * Integer.getInteger falls back to 23456 both when cim.port is unset and when its value cannot
     * be decoded as an integer, for example cim.port=abc; a decoded value is not range-checked, so
     * 70000 would also be kept.
     */
    public static final int CIM_SERVER_PORT = Integer.getInteger("cim.port", 23456);// 端口

    // 获取版本号
    public static final String GET_VERSION = SERVER_URL + "/p/getVersion";

    // ************************用户相关***************************
    // 用户登录
    public static final String USER_LOGIN = SERVER_URL + "/j_spring_security_check";
    // 获取验证码
    public static final String USER_GET_VERIFY_CODE = SERVER_URL + "/p/identifying_code";
    // 用户注册
    public static final String USER_REGIST = SERVER_URL + "/p/register";
    // 用户找回密码之获取验证码
    public static final String USER_FIND_PWD_VERIFY_CODE = SERVER_URL + "/p/resetVerifyPassword";
    // 用户找回密码重置密码
    public static final String USER_FIND_PWD_SETTING_CODE = SERVER_URL + "/p/resetPassword";
    // 更新用户个人信息
    public static final String SAVE_USER_INFO = SERVER_URL + "/user/saveMyInfo";
    // 获取用户个人信息
    public static final String FIND_USER_INFO = SERVER_URL + "/user/findMyInfo";
    // 根据手机号获取验证码
    public static final String FIND_VCODE_FOR_TELEPHONE = SERVER_URL + "/user/findVcodeForTelephone";
    // 手机认证
    public static final String TELEPHONE_AUTH = SERVER_URL + "/user/telephoneAuth";
    // 上传头像
    public static final String SAVE_PHOTO = SERVER_URL + "/user/savePhoto";
    /**
     * Carries no heading comment of its own; like its neighbours it is a /user path resolved
     * against SERVER_URL.
     */
    public static final String FIND_USER_LJG = SERVER_URL + "/user/findMyLJG";
    // 获取钱包余额信息
    public static final String FIND_CONSUME_LOG_LIST = SERVER_URL + "/user/findConsumeLogList";
    /**
     * Listed under the wallet heading with FIND_CONSUME_LOG_LIST; the two differ only in their
     * last path segment.
     */
    public static final String FIND_RECHARGE_LOG_LIST = SERVER_URL + "/user/findRechargeLogList";

    // ************************iChat聊天相关***************************
    // 获取聊天入口
    public static final String GET_ENTRY = SERVER_URL + "/chat/public/entry";
    // 发送消息服务器地址
    public static final String SEND_MESSAGE_API_URL = SERVER_URL + "/ichat/pull";
    // 导购咨询拉取历史消息
    public static final String LOAD_HISTORY = SERVER_URL + "/ichat/load_history_o";
    // 聊天服务之加载历史消息
    public static final String FIND_USER_ICHAT_HISTORY_MSG = SERVER_URL + "/ichat/load_history";

    // ************************首页相关***************************
    public static final String GET_PRODUCTS_VERSION = "getProducts";
    // 产品列表接口地址
    public static final String GET_PRODUCTS = SERVER_URL + "/p/getProducts/";
    // 获取用户列表
    public static final String GET_USER_INFOS_BY_APP = SERVER_URL + "/p/getUserInfosByApp";

    // 根据页面分类id和页码获取产品
    public static final String GET_PRODUCT_BY_CATEGORY_ID = SERVER_URL + "/p/getProductByCategoryId";

    // ************************产品相关***************************
    // 获取产品信息通过产品id
    public static final String GET_PRODUCT_DETAILS_BY_ID = SERVER_URL + "/p/getProductDetailsById";
    // 产品评论
    public static final String PRODUCT_REVIEWS_BY_ID = SERVER_URL + "/p/productReviewsById";

    // ************************订单相关***************************
    // 订单列表接口地址
    public static final String FIND_OD_LIST_BY_UID = SERVER_URL + "/p/findODListByUID";
    // 订单状态 数量：进行中 已关闭 成功订单
    public static final String FINDORDER_STATUS_COUNT = SERVER_URL + "/p/findOrder_status_count";
    // 导购咨询提交
    public static final String APP_SAVE_SINGLE = SERVER_URL + "/order/appSaveSingle";
    // 学习产品文案详细信息
    public static final String FIND_AQSQ = SERVER_URL + "/order/findAQSQ";
    // 表单已回答问卷提交
    public static final String UPDATE_AQSQ = SERVER_URL + "/order/updateAQSQ";
    // 表单未回答问卷提交
    public static final String SAVE_AQSQ_ANSWER = SERVER_URL + "/order/saveAQSQAnswer";
    // 获取安全问卷严谨题(非单选题)
    public static final String FIND_AQSQ_QUESTION_BY_PID = SERVER_URL + "/order/findAQSQQuestionByPid";
    // 发现最终定价属性
    public static final String FIND_FINAL_ATTRIBUTE = SERVER_URL + "/order/findFinalAttribute";
    // 拉取所有普通产品属性
    public static final String FIND_ALL_OATTRIBUTE = SERVER_URL + "/order/findOrdinaryAttribute";
    // 添加订单接口
    public static final String APP_ORDER_PAY = SERVER_URL + "/order/appOrderPay/";
    // 取消订单
    public static final String CANCEL_ORDER = SERVER_URL + "/order/cancleOrder";
    // 发现产品定价数据
    public static final String FIND_PRODUCT_CARD_STATUS = SERVER_URL + "/order/findproductCardStatus";
    // 产品卡激活
    public static final String PRODUCT_CARD_ACTIVE = SERVER_URL + "/order/productCardActive";
    // 获取订单列表数据
    public static final String APP_PRODUCT_BUY = SERVER_URL + "/p/app_product_buy/";
    // 根据产品名称搜索产品
    public static final String APP_SEARCH_PRODUCTS_BY_TITLE = SERVER_URL + "/p/appSearchProductsByTitle";
    // 根据属性条件搜索产品
    public static final String APP_SEARCH_PRODUCTS = SERVER_URL + "/p/appSearchProducts";
    // 搜索类别图片
    public static final String FIND_CATEGORY_IMG_BY_ID = SERVER_URL + "/p/findCategoryImgById?id=";
    // 搜索产品图片
    public static final String FIND_PRODUCT_IMG_BY_PID = SERVER_URL + "/p/findProductImgByPid?pid=";
    // 查询验证码
    public static final String FIND_VALIDATE_CODE = SERVER_URL + "/order/findValidateCode";
    // 支付宝异步通知
    public static final String ALIPAY_ASY = SERVER_URL + "/order/appPayCallback/alipayAsy";
    // 支付信息保存
    public static final String APP_SAVE_PAY_INFO = SERVER_URL + "/order/appSavePayInfo";
    // 下载文件
    public static final String DOWNLOAD_FILE_BY_ID = SERVER_URL + "/order/downloadFileByID";
    // 充值接口
    public static final String RECHARGE = SERVER_URL + "/order/recharge";
    // 产品评论提交
    public static final String ORDER_DISCUSS = SERVER_URL + "/order/orderDiscuss";
    // 获取用户头像
    public static final String USER_HEAD_PORTRAIT = SERVER_URL + "/p/user_head_portrait/";
    // 上传文件
    public static final String UPLOAD_FILE = SERVER_URL + "/order/uploadFile";
    // 查询我的代金券
    public static final String FIND_MY_VOUCHER = SERVER_URL + "/user/findMyVoucher";


    // 查询验证信息
    public static final String VALIDATE_OPERATION = SERVER_URL + "/order/validateOperation";

    // ************************硬件相关***************************
    // 手机硬件信息
    public static final String ADD_APP_INSTALL_INFO = SERVER_URL + "/p/addAppInstallInfo";



}
