/*
 * Central table of server hosts, URL paths, query-string templates and numeric codes used by the
 * app's network and media code. Hosts and paths are plain strings meant to be concatenated, with a
 * host first and then a path. The templates containing "%s" or "%d" are filled with String.format,
 * so each argument must match its placeholder's type and order. Templates starting with "&" are
 * suffixes for a request URL that already has a "?" query. The MEDIATYPE_* codes are the values
 * ComConvert.ConvertMediaType returns.
 */
package com.alvilix.global;

/**
 * 公共常用常量定义，主要定义变量，方法，常量
 * 
 */
public class ComConstant {

	/**
	 * Not final, unlike most fields here, so this user-agent value can be reassigned at runtime.
	 */
	public static String USER_AGENT_DEFAULT="";
	/**
	 * Desktop browser user-agent text; like the field above, it is not final.
	 */
	public static String USER_AGENT_DESKTOP="Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7";
	
	/**
	 * App-wide log tag; ComLogFactory uses its own default tag instead.
	 */
	public static final String TAG="mlearning";
	/**
	 * Prefix of an in-app search action; the query text goes directly after "q=".
	 */
	public static final String URL_ACTION_SEARCH="action:search?q=";
	/**
	 * Learning server base, the only host here using https. Hosts have no trailing slash, and
	 * every path or template that is appended starts with "/".
	 */
	public static final String URL_SERVER_LEARNING="https://ml.elearning.example";
	public static final String URL_SERVER_RESOURCE_ONLINE="http://ml.elearning.example";//文件ASP
	/**
	 * The resource hosts differ by scheme host, path and port, so pick the one matching the
	 * resource kind noted beside each.
	 */
	public static final String URL_SERVER_RESOURCE="http://mr.elearning.example/public";//文件UUID
	public static final String URL_SERVER_RESOURCE_RESOURCE="http://mr.elearning.example:81";//云存储的地址
	public static final String URL_SERVER_KB="http://kb.elearning.example";//知识库服务器

	/**
	 * Image URL templates: the single %s takes an image id, and the result is appended to a host;
	 * course images use type=0, user images type=1.
	 */
	public static final String URL_FORMAT_IMAGE_COURSE = "/picture.axd?imageid=%s&type=0&m=1&d=l";
	public static final String URL_FORMAT_IMAGE_USER = "/picture.axd?imageid=%s&type=1&m=1&d=s";

	/**
	 * Relative paths, each starting with "/" so they join directly onto a host or a storage root.
	 */
	public static final String PATH_LEARNING = "/learning";
	public static final String PATH_INFORMATION = "/info";
	public static final String PATH_UPDATE = "/update";

	public static final String PATH_QUESTION = "/question";
	public static final String PATH_GROUP = "/group";
	/**
	 * Local download folder under a storage root, in the same ZYWY folder that
	 * FileManager.getSaveFilePath builds on.
	 */
	public static final String PATH_DOWNLOAD = "/ZYWY/DOWNLOAD"; //下载目录
	

	/**
	 * A complete URL, used as is rather than joined to a host.
	 */
	public static final String URL_SERVER_UPDATE = "http://ml.elearning.example/download/update.xml";//服务器

	/**
	 * about:blank is the standard empty page address.
	 */
	public static final String URL_ABOUT_BLANK="about:blank";
	public static final String URL_ABOUT_START="about:start";
	
	/**
	 * Codes 0 to 7. 0 is what ComConvert.ConvertMediaType returns for any name it does not
	 * recognize, and each other code matches one name there, e.g. "TXT" gives 6.
	 */
	public final static int MEDIATYPE_UNKNOWN = 0;
	public final static int MEDIATYPE_VIDEO = 1;
	public final static int MEDIATYPE_CSF = 2;
	public final static int MEDIATYPE_WEB = 3;
	public final static int MEDIATYPE_ONLINE = 4;
	public final static int MEDIATYPE_SCORM = 5;
	public final static int MEDIATYPE_TEXT = 6;
	public final static int MEDIATYPE_IMAGE = 7;

	// 用户更新接口 sync user with deviceid
	public static final String INTERFACE_FORMAT_USER_SYNC = "/interfaces/op_user.ashx?cmd=2";
	// 用户退出接口
	public static final String INTERFACE_FORMAT_USER_LOGOUT = "/interfaces/op_user.ashx?cmd=3";

	// WEB用户登录
	public static final String URL_FORMAT_LOGIN = "/mobile/checkuser.ashx?usr=%s&pwd=%s";
	// WEB 设备码登录
	public static final String URL_FORMAT_LOGIN_DEVICE = "/mobile/checkdevice.ashx?usr=%s&did=%s";

	/**
	 * Seven placeholders in order: user, password, model, device (strings), system (int), version
	 * (string), pad (int). Passing a String to a %d makes String.format throw
	 * IllegalFormatConversionException.
	 */
	public static final String INTERFACE_FORMAT_USER_LOGIN = "/interfaces/op_user.ashx?cmd=1&usr=%s&pwd=%s&model=%s&device=%s&system=%d&version=%s&pad=%d";

	/*
	 * interface for learning
	 */
	// fetch course by condition
	public static final String URL_FORMAT_LEARNING_FETCH_COURSE = "/mobile/fetchdata.ashx?cmd=fetchcourse";
	// increase download counter
	public static final String URL_FORMAT_LEARNING_ADD_DOWNLOAD = "/mobile/fetchdata.ashx?cmd=downcourse";
	// increase play counter
	public static final String URL_FORMAT_LEARNING_ADD_PLAY = "/mobile/fetchdata.ashx?cmd=demandcourse";
	// increase love counter
	public static final String URL_FORMAT_LEARNING_ADD_LOVE = "/mobile/fetchdata.ashx?cmd=addlove";
	// fetch comment info(before,after is sub index for eindex)
	public static final String URL_FORMAT_LEARNING_FETCH_COMMENT = "/mobile/fetchdata.ashx?cmd=fetchcomment&eid=0&before=-1&after=-1&ps=20";
	// add comment info
	public static final String URL_FORMAT_LEARNING_ADD_COMMENT = "/mobile/fetchdata.ashx?cmd=addcomment&cmt=%s";
	// fetch lovely courses
	public static final String URL_FORMAT_LEARNING_FETCH_LOVELY = "/mobile/fetchdata.ashx?cmd=fetchlovely&stuid=%s";

	// report study time stuid,cid,duration
	public static final String URL_FORMAT_LEARN_REPORT = "/mobile/report.ashx?cmd=addstudy&stuid=%s&cid=%s&duration=%s";


	/*
	 * new search interface
	 */
	public static final String URL_FORMAT_LEARNING_FETCH_COURSEBYUSER = "/mobile/searchdata.ashx?cmd=5&sid=%d&tid=%d&keyvalue=%s&bindex=%d&eindex=%d";
	/**
	 * cmd selects the search, and bindex and eindex bound the result range. Example: (3, "math",
	 * 0, 19) gives "...cmd=3&tid=3&keyvalue=math&bindex=0&eindex=19". String.format inserts
	 * keyvalue as is, so text containing spaces or "&" must be encoded before formatting.
	 */
	public static final String URL_FORMAT_LEARNING_FETCH_COURSEBYTAG = "/mobile/searchdata.ashx?cmd=3&tid=%d&keyvalue=%s&bindex=%d&eindex=%d";
	public static final String URL_FORMAT_LEARNING_FETCH_ACTIVITYTAG = "/mobile/searchdata.ashx?cmd=7&sid=%d";
	public static final String URL_FORMAT_LEARNING_FETCH_ACTIVITYBYTYPEANDSID = "/mobile/searchdata.ashx?cmd=8&sid=%d&type=%d";
	/**
	 * Here aid and sid are ints, while vcode is a string.
	 */
	public static final String URL_FORMAT_LEARNING_REPORTACTIVITY = "/mobile/searchdata.ashx?cmd=9&aid=%d&sid=%d&vcode=%s";
	

	// course info params
	public static final String URL_FORMAT_LEARNING_COURSE_INFO = "&cid=%s&uid=%d&stuid=%s&unm=%s";
	//公共参数
	public static final String INTERFACE_FORMAT_VERIFY = "&dt=0&sid=%d&device=%s&key=%s";
	/**
	 * Paging suffixes; the _STRING variant takes baseid as text instead of a number.
	 */
	public static final String INTERFACE_FORMAT_SORT = "&sort=%d&orient=%d&baseid=%d&ps=%d";
	public static final String INTERFACE_FORMAT_SORT_STRING = "&sort=%d&orient=%d&baseid=%s&ps=%d";

	
	/*
	 * information interfaces
	 */
	// query information list
	public static final String URL_FORMAT_INFORMATION = "/mobile/themedata.ashx?stuid=%s&cmd=getlist&pi=0&ps=%d&atime=%d&oncallback=?";
	/*
	 * question interfaces
	 */
	// add new question
	public static final String URL_FORMAT_QUESTION_ADD = "/qacenter/fetch.ashx?stuid=%s&cmd=addques&tid=-1";
	/*
	 * group interfaces
	 */

	// fetch activity plan by aid
	public static final String URL_FORMAT_ACTIVITY_FIND_PLAN = "/mobile/searchdata.ashx?cmd=12&aid=%d";
	// fetch activity notification
	public static final String URL_FORMAT_ACTIVITY_NOTIFY_QUERY = "/mobile/interfaces/activity.ashx?cmd=2&aid=%d";
	// fetch activity examination by aid
	public static final String URL_FORMAT_ACTIVITY_EXAMINATION_QUERY = "/mobile/interfaces/activity.ashx?cmd=4&aid=%d&uid=%d";
	// fetch activity schedule listing
	public static final String URL_FORMAT_ACTIVITY_SCHEDULE_QUERY = "/mobile/interfaces/activity.ashx?cmd=3&aid=%d&date=%d&days=%d";

	// fetch class members
	public static final String URL_FORMAT_CLASS_FETCH_MEMBER = "/mobile/searchdata.ashx?cmd=16&aid=%d&ctype=%d&brid=%d&ps=%d";
	// submit current questionnaire result
	public static final String URL_FORMAT_GROUP_SUBMIT_QUESTIONNAIRE = "/mobile/searchdata.ashx?cmd=15";
	// fetch current not submit questionnaires listing
	public static final String URL_FORMAT_GROUP_FETCH_QUESTIONNAIRE = "/mobile/searchdata.ashx?cmd=13&aid=%d&idnum=%s";
	// fetch current not read qa listing
	public static final String URL_FORMAT_GROUP_FETCH_QACENTER = "/qacenter/fetch.ashx?cmd=queryquestionbyroomid&roomid=%d";

	/*
	 * examination interfaces
	 */
	// fetch exam module list by aid
	public static final String INTERFACE_FORMAT_EXAM_MODULE_QUERY = "/interfaces/op_exam.ashx?cmd=1&aid=%d";
	// fetch exam paper info by aid & usermoduleid
	public static final String INTERFACE_FORMAT_EXAM_PAPER_QUERY_BYAID = "/interfaces/op_exam.ashx?cmd=3&aid=%d&mtype=%d&etype=%d";
	// fetch exam paper info by mid
	public static final String INTERFACE_FORMAT_EXAM_PAPER_QUERY_BYMID = "/interfaces/op_exam.ashx?cmd=2&mid=%d";
	// fetch questionnaire by id
	public static final String INTERFACE_FORMAT_EXAM_QUESTIONNAIRE_FETCH = "/interfaces/op_exam.ashx?cmd=4&eid=%d";
	// commit questionnaire for upload
	public static final String INTERFACE_FORMAT_EXAM_QUESTIONNAIRE_COMMIT = "/interfaces/op_exam.ashx?cmd=6&aid=%d&eid=%d";
	// fetch examination statistics ranking by aid & usermoduleid
	public static final String INTERFACE_FORMAT_EXAM_RANKING_FETCH = "/interfaces/op_exam.ashx?cmd=8&aid=%d&mid=%d&pi=%d&ps=%d";

}
