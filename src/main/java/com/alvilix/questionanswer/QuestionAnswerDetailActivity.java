/*
 * Shows one question with its answers and lets the user post a new answer. Network work runs on a
 * QADetailThreadTask thread; QADetailHelper builds the URL for each command, turns the server's
 * errorcode into a status and posts it, with what set to WHAT, to the activity's Handler, which
 * runs on the main thread and updates the list, the comment count or shows a toast. A post takes
 * two steps: onClick builds the XML body in xmldocument, then insert_content starts a task that
 * captures that body when it is constructed, so the body must be built first. After a successful
 * post the answers are fetched again with refresh.
 */
package com.alvilix.questionanswer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.common.MeasureListview;
import com.alvilix.global.ComConvert;
import com.alvilix.mlearning.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionAnswerDetailActivity extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * Message code for every status message from QADetailHelper; the Handler ignores any other
	 * value.
	 */
	private final int WHAT = 1025;
	private int qid = 0;
	private MeasureListview mListview;

	private RelativeLayout rLayout;

	private TextView txtscannercontent;
	/**
	 * Request body of the latest answer; rebuilt on each send and captured by the next POST task.
	 */
	private StringBuilder xmldocument;
	private QADetailHelper qadHelper = new QADetailHelper();
	private int uid;
	private String stuid;
	private ProgressDialog progressDialog;

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and may touch views; worker threads reach it only through send_message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == WHAT) {
				Toast toast = new Toast(QuestionAnswerDetailActivity.this);
				// Every status ends a request, so the progress dialog shown on send is dismissed
				// whatever the outcome.
				progressDialog.dismiss();
				qadHelper.free();
				switch (msg.arg1) {
				case QADetailHelper.NOTIFY_STATUS_GET_SUCCESS:
					// A fresh adapter is set because the helper replaced its list with the newly
					// parsed one rather than filling the old one.
					mListview
							.setAdapter(new QuestionAnswerDetailAdapter(
									QuestionAnswerDetailActivity.this, qadHelper
											.getList()));
					break;
				case QADetailHelper.NOTIFY_STATUS_POST_SUCCESS:
					// 刷新数据
					rLayout.setVisibility(View.GONE);
					txtscannercontent.setText("");

					// 关闭键盘事件
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(
							txtscannercontent.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					TextView question_answer = (TextView) findViewById(R.id.qa_txtcommentscount);
					int editor_after_count = Integer.parseInt((question_answer
							.getText().toString())) + 1;
					question_answer.setText(String.valueOf(editor_after_count));
					// refresh only starts a GET; the adapter set just below still holds the old
					// list, and the refreshed answers arrive with a later GET_SUCCESS message.
					qadHelper.refresh();
					mListview
							.setAdapter(new QuestionAnswerDetailAdapter(
									QuestionAnswerDetailActivity.this, qadHelper
											.getList()));
					break;
				// Reached for a server errorcode of -1, for any unknown code, and for HTTP or I/O
				// failure, which the thread reports as RESPONSE_STATUS_NETWORK_ERROR (3) and
				// received_notify maps to NOTIFY_STATUS_ERROR.
				case QADetailHelper.NOTIFY_STATUS_ERROR:
					toast = Toast.makeText(getApplicationContext(), "网络异常!",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case QADetailHelper.NOTIFY_STATUS_NODATA:
					toast = Toast.makeText(getApplicationContext(), "暂无评论!",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				// Reached when the server reports errorcode 2 or when a fetched answer list fails
				// to parse.
				case QADetailHelper.NOTIFY_STATUS_EXCEPTION:
					toast = Toast.makeText(getApplicationContext(), "评论失败!",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_answer_detail);

		// The activity must be started with the extras put by QuestionAnswerAdapter's row click;
		// qid picks the question whose answers are fetched.
		Bundle bundle = getIntent().getExtras();
		qid = bundle.getInt("qid");
		// 载入相应界面数据
		((TextView) findViewById(R.id.qa_txtusername_detail)).setText(bundle
				.getString("uname"));
		((TextView) findViewById(R.id.qa_txttitle_detail)).setText(bundle
				.getString("title"));
		((ImageView) findViewById(R.id.qa_imguser_detail))
				.setImageBitmap((Bitmap) bundle.getParcelable("imghead"));
		((TextView) findViewById(R.id.qa_txtcontents_detail)).setText(bundle
				.getString("content"));
		((TextView) findViewById(R.id.qa_txtctime_detail)).setText(bundle
				.getString("ctime"));
		((TextView) findViewById(R.id.qa_txtcommentscount)).setText(bundle
				.getString("account"));
		((Button) findViewById(R.id.qa_imgbtnsend_detail))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.qa_imgback_detail))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.qa_img_comment))
				.setOnClickListener(this);
		ImageView iBtnComments = (ImageView) findViewById(R.id.qa_imgcomments);

		rLayout = (RelativeLayout) findViewById(R.id.qa_comment_scanner);

		mListview = (MeasureListview) findViewById(R.id.qa_contensitem_List);
		txtscannercontent = (TextView) findViewById(R.id.qa_scannercomments_detail);

		SharedPreferences preferences = getSharedPreferences("login",
				MODE_PRIVATE);

		// Read from the "login" preferences; stuid defaults to an empty string when absent and is
		// sent as-is in both the URL and the post body.
		uid = preferences.getInt("login_uid", -1);
		stuid = preferences.getString("login_stuid", "");

		// Created before init so the Handler can dismiss it whenever the first fetch reports back.
		progressDialog = new ProgressDialog(this);
		init(stuid, qid);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 关闭键盘事件
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only touches not consumed by a child view reach here; a press on the free area hides the
		// comment panel and the keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			rLayout.setVisibility(View.GONE);
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qa_img_comment:
			// Opens the comment input panel; it is hidden again after a successful post or a touch
			// outside.
			rLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.qa_imgback_detail:
			this.finish();
			break;
		case R.id.qa_imgbtnsend_detail:
			String Scannercontent = txtscannercontent.getText().toString()
					.trim();
			// Whitespace-only input counts as empty and sends nothing.
			if ("".equals(Scannercontent)) {
				Toast toast = Toast.makeText(getApplicationContext(), "评论内容不能为空!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {

				// The body is assembled before insert_content because the new task copies the
				// xmldocument reference when it is constructed; only the answer text passes
				// through ComConvert.TextEncodeContext.
				xmldocument = new StringBuilder();
				xmldocument.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				xmldocument.append("<inputdata>");
				xmldocument.append("<qid>" + qid + "</qid>");
				xmldocument.append("<type>1</type>");
				xmldocument.append("<stuid>" + stuid + "</stuid>");
				xmldocument.append("<answer>"
						+ ComConvert.TextEncodeContext(Scannercontent)
						+ "</answer>");
				// Creation time is formatted on the device in its default time zone and locale,
				// with 24-hour hours.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String nowtime = simpleDateFormat.format(new Date());
				xmldocument.append("<ctime>" + nowtime + "</ctime>");
				xmldocument.append("</inputdata>");
				// 启动更新数据
				qadHelper.insert_content();
				// The dialog is cancelable, so the user can dismiss it while the post still runs;
				// the result message still arrives and dismisses it again.
				ShowProgressDialog();
			}
			break;
		default:
			break;
		}
	}

	/** 设置进度条 */
	public void ShowProgressDialog() {
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void init(String stuid, int qid) {
		// The url keeps a %s placeholder for the cmd parameter, which QADetailHelper fills per
		// request; the ps, baid and aaid values are always sent fixed.
		String urlstr = "http://qa.example/qacenter/fetch.ashx?stuid="
				+ stuid + "&cmd=%s&qid=" + qid + "&ps=20&baid=0&aaid=0";
		qadHelper.init(urlstr, WHAT);
		// The list given here is the empty one init just created; the fetched answers are shown by
		// the GET_SUCCESS handler.
		mListview.setAdapter(new QuestionAnswerDetailAdapter(this, qadHelper
				.getList()));
	}

	/** 回答数据更新处理 */
	public class QADetailHelper {
		/**
		 * Statuses 0, 1, -1 and 2 are the server's errorcode values as received; 3 and 4 are
		 * produced locally to tell a successful fetch from a successful post.
		 */
		public static final int NOTIFY_STATUS_SUCCESS = 0;
		public static final int NOTIFY_STATUS_NODATA = 1;
		public static final int NOTIFY_STATUS_ERROR = -1;
		public static final int NOTIFY_STATUS_EXCEPTION = 2;
		public static final int NOTIFY_STATUS_GET_SUCCESS = 3;
		public static final int NOTIFY_STATUS_POST_SUCCESS = 4;

		public static final int METHOD_TYPE_GET = 0;
		public static final int METHOD_TYPE_POST = 1;

		private String url = "";
		private int what = 0;
		private List<AnswerEntity> answer_list = null;
		private int type = 0;

		/**
		 * Must be called before refresh or insert_content, since both format the stored url; it
		 * also resets the list and starts the first fetch.
		 */
		public void init(String url, int what) {
			answer_list = new ArrayList<AnswerEntity>();
			this.url = url;
			this.what = what;
			refresh();
		}

		/**
		 * Holds only the latest task; starting a new one does not stop one still running, so
		 * results may arrive in any order.
		 */
		QADetailThreadTask qadetailThreadTask = null;

		/**
		 * Formats the url with cmd getanswers and starts a GET thread; the method returns at once.
		 */
		public synchronized void refresh() {
			type = METHOD_TYPE_GET;
			String format_url = String.format(url, "getanswers");
			qadetailThreadTask = new QADetailThreadTask(METHOD_TYPE_GET,
					format_url);
			qadetailThreadTask.start();
		}

		/**
		 * Formats the url with cmd addans and starts a POST thread whose body is whatever
		 * xmldocument held at that moment.
		 */
		public synchronized void insert_content() {
			type = METHOD_TYPE_POST;
			String format_url = String.format(url, "addans");
			qadetailThreadTask = new QADetailThreadTask(METHOD_TYPE_POST,
					format_url);
			qadetailThreadTask.start();
		}

		/**
		 * Called from the worker thread; sendMessage hands the message to the main-thread Handler,
		 * so no view is touched here.
		 */
		public void send_message(int what, int arg) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg;
			handler.sendMessage(msg);
		}

		/**
		 * Runs on the worker thread. notify is the server's errorcode or a local response code: a
		 * GET with errorcode 0 parses datastr and reports GET_SUCCESS, a POST with 0 reports
		 * POST_SUCCESS without reading the body, and the network code 3 matches no branch and
		 * falls to the final ERROR.
		 */
		public void received_notify(int notify, int method_type, String datastr) {
			if (notify == NOTIFY_STATUS_ERROR)
				send_message(this.what, NOTIFY_STATUS_ERROR);
			else if (notify == NOTIFY_STATUS_NODATA) {
				send_message(this.what, NOTIFY_STATUS_NODATA);
			} else if (notify == NOTIFY_STATUS_EXCEPTION) {
				send_message(this.what, NOTIFY_STATUS_EXCEPTION);
			} else if (notify == NOTIFY_STATUS_SUCCESS) {
				if (method_type == METHOD_TYPE_POST) {
					send_message(this.what, NOTIFY_STATUS_POST_SUCCESS);
				} else {
					List<AnswerEntity> return_list = parse_string(datastr);
					if (return_list != null) {
						// a new list: the one the shown adapter holds is not changed off the UI thread
						answer_list = return_list;
						send_message(this.what, NOTIFY_STATUS_GET_SUCCESS);
					} else {
						send_message(this.what, NOTIFY_STATUS_EXCEPTION);
					}
				}
			} else
				send_message(this.what, NOTIFY_STATUS_ERROR);
		}

		/**
		 * Only drops the reference to the last task; a thread already running continues and still
		 * reports.
		 */
		public void free() {
			if (qadetailThreadTask != null) {
				qadetailThreadTask = null;
			}

			if (qadetailThreadTask != null) {
				qadetailThreadTask = null;
			}
		}

		/**
		 * Returns null for a null or empty body, or when any item lacks uname, qid, uid, imghead,
		 * content or ctime or has a non-integer qid or uid, so one bad item discards the whole
		 * list; an empty items array gives an empty list.
		 */
		public List<AnswerEntity> parse_string(String datastr) {
			List<AnswerEntity> lsanswer = null;
			if (datastr != "" && datastr != null) {
				lsanswer = new ArrayList<AnswerEntity>();
				JSONObject jsObject;
				try {
					jsObject = new JSONObject(datastr);
					JSONArray jsonArray = jsObject.getJSONArray("items");
					for (int i = 0; i < jsonArray.length(); i++) {
						AnswerEntity answer = new AnswerEntity();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						answer.setUname(jsonObject.get("uname").toString());
						answer.setQid(Integer.parseInt(jsonObject.get("qid")
								.toString()));
						answer.setUid(Integer.parseInt(jsonObject.get("uid")
								.toString()));
						answer.setImghead(jsonObject.get("imghead").toString());
						// Answer text is passed through ComConvert.TextDecodeContext before it is
						// stored for display.
						answer.setContent(ComConvert
								.TextDecodeContext(jsonObject.get("content")
										.toString()));
						answer.setCtime(jsonObject.get("ctime").toString());
						lsanswer.add(answer);
					}
				} catch (Exception e) {
					e.printStackTrace();
					lsanswer = null;
				}
			}

			return lsanswer;
		}

		/**
		 * Returns the current list, which a GET_SUCCESS replaces; the Handler reads it on the main
		 * thread after that message.
		 */
		public List<AnswerEntity> getList() {
			return answer_list;
		}
	}

	/**
	 * Performs one HTTP request per instance on its own thread and hands the outcome to qadHelper.
	 */
	public final class QADetailThreadTask extends Thread {
		public static final int RESPONSE_STATUS_SUCCESS = 0;
		public static final int RESPONSE_STATUS_NODATA = 1;
		public static final int RESPONSE_STATUS_ERROR = -1;
		public static final int RESPONSE_STATUS_EXCEPTION = 2;
		public static final int RESPONSE_STATUS_NETWORK_ERROR = 3;

		private String url = "";
		private int method = 0;
		// 本次请求的xml数据
		private StringBuilder xmldocument = QuestionAnswerDetailActivity.this.xmldocument;

		public QADetailThreadTask(int method, String url) {
			this.method = method;
			this.url = url;
		}

		@Override
		public void run() {

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = null;
				if (this.method == QADetailHelper.METHOD_TYPE_GET) {
					response = httpclient.execute(new HttpGet(url));
				} else if (this.method == QADetailHelper.METHOD_TYPE_POST) {
					StringEntity xmlEntity = new StringEntity(xmldocument
							.toString(), HTTP.UTF_8);
					HttpPost httpost = new HttpPost(url);
					httpost.setEntity(xmlEntity);
					response = httpclient.execute(httpost);
				}
				// Any status other than 200 is reported as a network error without reading the
				// body.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String datastr = EntityUtils.toString(entity);
						JSONObject jsObject = new JSONObject(datastr);

						// errorcode must be a JSON string holding an integer; a numeric JSON value
						// or a missing key throws, and the catch reports a network error.
						String errorcodestr = (String) jsObject
								.get("errorcode");
						int errorcode = Integer.parseInt(errorcodestr);
						// The full body goes along so a GET can parse its items array.
						qadHelper.received_notify(errorcode, this.method,
								datastr);
					} else {
						throw new Exception("HttpEntity.getEntity Error!");
					}
				} else
					qadHelper.received_notify(
							RESPONSE_STATUS_NETWORK_ERROR, this.method,
							"");
			} catch (Exception e) {
				// Every exception, including JSON and number parsing failures and the
				// missing-entity case above, ends as a network error.
				qadHelper.received_notify(RESPONSE_STATUS_NETWORK_ERROR,
						this.method, "");
			}
		}
	}
}
