/*
 * Shared string and integer constants: intent extra keys, stored-setting keys, request parameter
 * names, on-device folder paths and file extensions, handler message codes and download outcomes.
 * The folder paths are relative, and FileUtil appends them to the external storage root to build
 * the app's directory tree and its cache folder.
 */
package com.synoza.video.utils;

public class ConstantUtil {
	public static final String ACTIVITY_HOME = "com.synoza.video.ui.HomeActivity";
	public static final String INTENT_NEXT_WORD = "next_word";

	public static final String SHARE_FILE_NAME = "synoza_video";
	public static final String SHARE_STUDY_LAST_BOOK = "study_last_book";
	public static final String SHARE_STUDY_LAST_VIDEO = "study_last_video";
	public static final String SHARE_STUDY_MODE = "study_mode";
	public static final String SHARE_STUDY_MEMORY_MODE = "study_memory_mode";
	public static final String SHARE_STUDY_SHOW_PHONETIC = "study_show_phonetic";
	public static final String SHARE_STUDY_AUTO_VOICE = "study_auto_voice";
	public static final String SHARE_QUESTION_DATETIME = "share_question_datetime";
	/**
	 * A fixed fallback datetime in year-month-day hour:minute:second form, unlike the key names
	 * around it which are all plain identifiers.
	 */
	public static final String SHARE_DEFAULT_DATETIME = "2013-01-01 00:00:00";
	public static final String SHARE_INSTALL_INIT = "install_init";
	public static final String SHARE_UPGRADE_DATE = "upgrade_date";

	public static final String INTENT_BOOK_INFO = "book_info";
	public static final String INTENT_GOODS_INFO = "goods_info";
	public static final String INTENT_VIDEO_INFO = "video_info";
	public static final String INTENT_UPGRADE_INFO = "upgrade_info";
	public static final String INTENT_HOME_FUNC_NAME = "home_func_name";

	public static final String DB_NAME = "synoza_video.db";
	public static final int DB_VERSION = 1;

	public static final int STATUS_CLOSE = 0;
	public static final int STATUS_OPEN = 1;

	/**
	 * The Java name and the value differ here: PARAM_SID sends the text username, so search by
	 * value when tracing a request field.
	 */
	public static final String PARAM_SID = "username";
	public static final String PARAM_VERCODE = "vercode";
	public static final String PARAM_PHONENO = "phoneno";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_NICKNAME = "nickname";
	public static final String PARAM_PHONETYPE = "phonetype";
	public static final String PARAM_EMAIL = "email";

	public static final String PARAM_LOCAL_VERSION = "versionCode";
	public static final String PARAM_ONLY_TEACHER = "onlyteacher";
	public static final String PARAM_START_TIME = "starttime";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_CONTENT = "content";
	public static final String PARAM_MACHINECODE = "machinecode";
	public static final String PARAM_UUID = "uuid";
	public static final String PARAM_BID = "bid";
	public static final String PARAM_HASH = "hash";

    /**播放器播放免费视频UID*/
    public static final String PLAYER_UID_FREE="YOUR_PLAYER_UID_FREE";
    /**播放器播放付费视频UID*/
    public static final String PLAYER_UID_CHARGE="YOUR_PLAYER_UID_CHARGE";


	public static final int HANDLER_1 = 1;
	public static final int HANDLER_2 = 2;
	public static final int HANDLER_3 = 3;
	public static final int HANDLER_4 = 4;
	public static final int HANDLER_5 = 5;

	/**
	 * Every path starts with a slash so it can be appended directly to a storage root path.
	 * DIR_CACHE has no trailing slash, and DIR_MEDIA_NOMEDIA names a file, which FileUtil creates
	 * empty rather than as a folder.
	 */
	public static final String DIR_HOME = "/synoza/video/";
	public static final String DIR_DOWNLOAD = "/synoza/video/download/";
	public static final String DIR_OTHER = "/synoza/video/other/";
	public static final String DIR_MEDIA = "/synoza/video/media/";
	public static final String UPDATE = "/synoza/video/update/";
	public static final String DIR_CACHE = "/synoza/video/media/cache";
	public static final String DIR_MEDIA_NOMEDIA = "/synoza/video/media/.nomedia";
	public static final String FILE_MP3 = ".mp3";
	public static final String FILE_TXT = ".txt";
	public static final String FILE_ZIP = ".zip";
	public static final String FILE_APK = ".apk";
	public static final double FILE_SDCARD_MIN = 30;

	public static final String HTML_AGREEMENT = "agreement.html";
	public static final String HTML_HELP = "help.html";

	/**
	 * Ends with a slash so HTML_AGREEMENT or HTML_HELP, which have none, can be appended to form a
	 * page location under the asset web folder.
	 */
	public static final String DIR_LOCAL_WEB = "file:///android_asset/web/";

    /**
     * These negative codes differ from the 1 to 3 download states in ConstantNetUtil and the 1 to
     * 5 handler codes above, so a receiver can tell them apart.
     */
    public static final int DOWNLOAD_OVER = -10001;
    public static final int DOWNLOAD_FAIL = -10002;

	//用户注册业务常数的添加
	public static final String PASSWORK="pwd";//密码
	public static final String NICKNAME="nickname";//用户名
	public static final String BID="bid";//课包id
	public static final String EMAIL="email";//邮箱地址
	public static final String PHONENO="phoneno";
	public static final String COUPON_TITLE="优惠券/折扣券";//优惠券/折扣券
	public static final String COUPON_CODE="couponcode";
	public static final String COUPON_CASH="couponcash";
	public static final String USE_COUPON="usecoupon";
    public static final String VERSIONCODE = "versioncode";//版本号
	public static final String UID = "uid";
	public static final String CREATEDATE = "createdate";
	public static final String ORDER_ID = "orderid";
    public static final String REAL_PRICE = "realprice";//实际支付的制定
	public static final String NID = "nid";
	public static final String NOTICECONTENT = "noticecontent";
	/**
	 * Not final, so it can be reassigned at run time, unlike the constants around it.
	 */
	public static String MY_ORDER_TITLE = "我的订单";
    public static final String VIRTUALBANK = "virtualbank";
}
