/*
 * Central table of server endpoint addresses, download-state and result codes and network
 * timeouts, all held as static fields for the rest of the app to read. Most endpoints are built by
 * appending a relative path to MAINURL when the class is initialised. Others are absolute
 * addresses on separate hosts, so moving the main server only relocates the former.
 */
package com.synoza.video.utils;

public class ConstantNetUtil {

    /**
     * Unlike the other fields this one is neither final nor given any value here beyond an empty
     * string, so any code may overwrite it and every reader sees the latest value.
     */
    public static String UUID = "";
    /**
     * Ends with a slash and every path appended to it starts without one, so each concatenation
     * yields exactly one separator; keep that convention when adding paths.
     */
    public static final String MAINURL = "http://api.course.example/";

    public static final String URL_UNISEDU_ZIXUN = "http://www.edu-portal.example/wap/Index.aspx";

    public static final String URL_GETBOOKS = MAINURL+"course/list";
    public static final String URL_MYGETBOOKS = MAINURL+"course/paylist";
    public static final String URL_DETAILGETBOOKS =MAINURL+"lesson/list" ;
    public static final String URL_NOTICE = "http://portal.lesson.example/request_api/getnotices";
    public static final String URL_RESUME_RECORD = "http://portal.lesson.example/request_api/retrievelogs";
    public static final String URL_HASHUFO = "YOUR_HASH_KEY";
    public static final String URL_UPLOAD_RECORD = "http://portal.lesson.example/request_api/uploadlogs";
    public static final String URL_CHECK_UPGRADE = MAINURL+"client/update";
    public static final String URL_NOTICE_MSG = MAINURL+"news/list";//消息中心接口地址
    public static final String URL_NOTICE_MSG_DETAIL = MAINURL+"news/detail";//消息中心详情接口地址
    public static final String URL_BUYBOOK ="http://portal.lesson.example/request_api/buybook";


    public static final String URL_MYACCOUNT = "http://portal.lesson.example/request_api/myaccount";
    public static final String URL_QUESTION_NEW = "http://portal.lesson.example/request_api/askqa";
    public static final String URL_QUESTION_RANGE = "http://portal.lesson.example/request_api/getanswer";
    public static final String URL_BOOT_STRAP = "http://portal.lesson.example/request_api/bootstrap";
    public static final String URL_REGIST = MAINURL+"users/regist";//用户注册
    //-------------------------------新的业务接口----------------------------------
    public static final String URL_VERCODE =MAINURL+"users/sendcode" ;//手机验证码接口
    public static final String URL_IMGCODE =MAINURL+"users/code" ;//图片验证码接口
    public static final String URL_LOGIN = MAINURL+"users/login";//登录
    public static final String GET_BALANCE= MAINURL+"users/getvirtualbank";//获取账户余额的接口
    public static final String ORDERID = MAINURL+"order/submit";//生成订单号的接口地址
    public static final String ORDER_PAY = MAINURL+"order/pay";//调起支付的接口
    public static final String ORDER_LIST = MAINURL+"order/orderlist";//订单列表
    public static final String URL_PAY_BALANCE = MAINURL+"order/BalancePay";//余额支付
    public static final String URL_BOOK_ORDER = MAINURL + "order/paystatus";
    public static final String URL_COUPON_CHECK = MAINURL + "coupon/check";
    public static final String URL_UNBIND= MAINURL + "users/remove";
    /**
     * The values are not in order of progress: in-progress is 2 and failure is 3. These are
     * separate from the negative DOWNLOAD_OVER and DOWNLOAD_FAIL codes in ConstantUtil, so the two
     * sets must not be mixed.
     */
    public static final int DOWNLOAD_SUCCESS = 1, DOWNLOAD_FALL = 3, DOWNLOAD_ING = 2; // 下载状态：成功，失败，下载中
    /**
     * The codes are strings holding negative numbers, so comparisons must use equals rather than
     * == or integer parsing.
     */
    public static final String RESULT_CODE_1 = "-1";
    public static final String RESULT_CODE_2 = "-2";
    public static final String RESULT_CODE_3 = "-3";
    public static final String RESULT_CODE_4 = "-4";
    public static final String RESULT_CODE_5 = "-5";
    //对网络连接的常数
    public static final int READ_TIMEOUT = 3000;// 读取超时
    public static final int CONNECT_TIMEOUT = 3000;// 连接超时
    public static final int CONNECT_TIMEOUT_THREAD =10000;



   }
