/*
 * Runs one exam or questionnaire. On start it fetches the paper's questions over HTTP, parses the
 * JSON reply into ExaminationQuestionEntity objects, and shows one question at a time with up to
 * eight option rows. Tapping a row records an answer on the current entity, while prev and next
 * move current_question and redraw the screen. Submitting builds an XML answer document and posts
 * it on a background SubmitThreadTask. Both network paths report back through the shared handler
 * on the UI thread. A current_question below zero or an empty list means nothing is loaded yet.
 */
package com.alvilix.examination;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.AppContext;
import com.alvilix.global.ComConvert;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ExaminationTestActivity extends Activity implements View.OnClickListener {
	// Message code for the question fetch. It differs from the SubmitThreadTask status codes (2048
	// to 2050), so the handler can tell the two sources apart by msg.what alone.
	private final int REQUEST_WHAT_REFRESH=1024;
	private final int REQUEST_WHAT_MORE=1025;
	// Id passed to showDialog and matched in onCreateDialog to build the submit confirmation.
	private final int EXAMINATION_SUBMIT_DIALOG_ID=100;
	// These three id arrays run in parallel: entry i belongs to option i+1. onCreate loops over
	// question_layout_id.length to fill view arrays sized QUESTION_MAX_ANSWERS, so all of them
	// must keep the same length.
	private final int[] question_layout_id=new int[]{R.id.examination_question_layout_1,R.id.examination_question_layout_2,
			R.id.examination_question_layout_3,R.id.examination_question_layout_4,R.id.examination_question_layout_5,
			R.id.examination_question_layout_6,R.id.examination_question_layout_7,R.id.examination_question_layout_8};
	
	private final int[] question_background_id=new int[]{R.id.examination_question_background_1,R.id.examination_question_background_2,
			R.id.examination_question_background_3,R.id.examination_question_background_4,R.id.examination_question_background_5,
			R.id.examination_question_background_6,R.id.examination_question_background_7,R.id.examination_question_background_8};
	
	private final int[] question_item_id=new int[]{R.id.examination_question_item_1,R.id.examination_question_item_2,
			R.id.examination_question_item_3,R.id.examination_question_item_4,R.id.examination_question_item_5,
			R.id.examination_question_item_6,R.id.examination_question_item_7,R.id.examination_question_item_8};
	
	private int aid;//准考证id
	private int eid;//试卷id
	private int qcount;//问题数量
	private int tpoint;//试卷总分
	private String name;//试卷名字
	private int type; //试卷类型，4为问卷
	
	// Questions in display order. A successful fetch replaces the whole list, and answers live on
	// these entities until submission.
	private List<ExaminationQuestionEntity> alist=new ArrayList<ExaminationQuestionEntity>();
	
	private HttpRequestAsync httpRequest=new HttpRequestAsync();
	// issubmit becomes true only after the server accepts the answers. From then on option rows
	// are disabled and right/wrong feedback is shown. issubmiting blocks a second submission while
	// the thread is running.
	private boolean issubmit=false;
	private boolean issubmiting=false;
	// Zero-based index into alist. It stays -1 until the first successful load, and every method
	// checks it before touching alist.
	private int current_question=-1;
	private Date begin_time=new Date();
	
	TextView result_content;
	View result_layout;
	
	TextView  question_content;
	TextView  question_num;//问题编号
	TextView  question_type;//问题类型（单选-多选-判断）
	TextView  question_score;//问题得分
	
	TextView  question_info;
	TextView  question_prev;
	TextView  question_next;
	
	View[] question_layouts=new View[ExaminationQuestionEntity.QUESTION_MAX_ANSWERS];
	View[] question_backgrounds=new View[ExaminationQuestionEntity.QUESTION_MAX_ANSWERS];
	TextView[] question_items=new TextView[ExaminationQuestionEntity.QUESTION_MAX_ANSWERS];

	// Built in a field initializer, so it is created on the main thread and its messages run
	// there. Both the fetch and the submit thread post to it.
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==REQUEST_WHAT_REFRESH){
				if(msg.arg1==HttpRequestAsync.REQUEST_SUCCEED){
					List<ExaminationQuestionEntity> returnlist=_parse_data(httpRequest.getResponseText());
					if(returnlist==null){
						Toast.makeText(ExaminationTestActivity.this, "获取服务器信息失败！", Toast.LENGTH_LONG).show();
					}
					alist=returnlist;
					// Points at the first question so that the redraw below shows question 1
					// instead of the loading placeholder.
					current_question=0;
					update_question_layout();
				}else{
					Toast.makeText(ExaminationTestActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
				}
				// Releases the request once its response text has been consumed.
				httpRequest.free();
			}else if(msg.what==SubmitThreadTask.REQUEST_STATUS_SUCCESS){
				// Each submit outcome clears the in-progress flag, so a failed attempt can be
				// retried from the menu.
				issubmiting=false;
				issubmit=true;
				// After acceptance the view returns to question 1 and redraws, now with locked
				// options and feedback visible.
				question_reset();
				update_question_layout();
				if(type==ExaminationPaperEntity.EXAMINATION_TYPE_QUESTIONNAIRE){
					Toast.makeText(ExaminationTestActivity.this, "问卷已提交！", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(ExaminationTestActivity.this, "试卷已经提交，您可以预览你的答题结果", Toast.LENGTH_LONG).show();
				}
			}else if(msg.what==SubmitThreadTask.REQUEST_STATUS_ERROR){
				issubmiting=false;
				Toast.makeText(ExaminationTestActivity.this, "提交失败", Toast.LENGTH_LONG).show();
			}else if(msg.what==SubmitThreadTask.REQUEST_STATUS_EXCEPTION){
				issubmiting=false;
				Toast.makeText(ExaminationTestActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.examination_test_layout);
	
		Intent intent=getIntent();
		// Every numeric extra defaults to -1 when the launching intent omits it.
		aid=intent.getIntExtra("aid", -1);
		eid=intent.getIntExtra("eid", -1);
		qcount=intent.getIntExtra("count", -1);
		tpoint=intent.getIntExtra("point", -1);
		name=intent.getStringExtra("name");
		type=intent.getIntExtra("type", -1);

		
		ActionBar actionBar=getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		// Questionnaires carry no score, so only the paper name goes in the title.
		if(type==ExaminationPaperEntity.EXAMINATION_TYPE_QUESTIONNAIRE){
			actionBar.setTitle(String.format("%s", name,tpoint));
		}else{
			actionBar.setTitle(String.format("%s（总分：%d分）", name,tpoint));
		}
		
		// Wires each option row to onClick, which turns the row id into a 1-based option number.
		for(int i=0;i<question_layout_id.length;i++){
			question_layouts[i]=findViewById(question_layout_id[i]);
			question_backgrounds[i]=findViewById(question_background_id[i]);
			question_items[i]=(TextView)findViewById(question_item_id[i]);
			question_layouts[i].setOnClickListener(this);
		}
		result_layout=findViewById(R.id.examination_question_result_layout);
		result_content=(TextView)findViewById(R.id.examination_question_result);
		question_content=(TextView)findViewById(R.id.examination_question_content);
		question_num=(TextView)findViewById(R.id.examination_question_num2);
		question_type=(TextView)findViewById(R.id.examination_question_type2);
		question_score=(TextView)findViewById(R.id.examination_question_score);
		
		question_info=(TextView)findViewById(R.id.examination_question_info);
		question_prev=(TextView)findViewById(R.id.examination_question_prev);
		question_next=(TextView)findViewById(R.id.examination_question_next);
		question_prev.setOnClickListener(this);
		question_next.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Fetches only when nothing is loaded. Coming back from the background therefore keeps the
		// answers already given. The redraw shows either the placeholder or the current question.
		if(current_question < 0 || alist==null || alist.size()<=0){
			String url=String.format("https://learning.example/interfaces/op_exam.ashx?cmd=4&eid=%d", eid);
			url+=AppContext.getAppContext().getLoginParams();
			httpRequest.openGet(url,0, handler,REQUEST_WHAT_REFRESH);
		}
		update_question_layout();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.examination_test, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		if(item==null){
			super.onOptionsItemSelected(item);
		}
		// Checks run in order: already submitted, submission in progress, not loaded, any question
		// unanswered. The confirmation dialog opens only when all of them pass.
		if(item.getItemId()==R.id.examination_submit){
			if(issubmit){
				Toast.makeText(this, "您已提交，无需重复提交！", Toast.LENGTH_LONG).show();
			}else{
				if(issubmiting){
					Toast.makeText(this, "正在提交过程中，请稍候！", Toast.LENGTH_LONG).show();
				}else{
					if(current_question < 0 || alist==null || alist.size()<=0){
						Toast.makeText(this, "您尚未完成，请完成后再提交！", Toast.LENGTH_LONG).show();
					}else{
						boolean all_answer=true;
						for(int i=0;i < alist.size();i++){
							ExaminationQuestionEntity entity=alist.get(i);
							if(entity.IsAnswered()==false){
								all_answer=false;
							}
						}
						if(all_answer){
							showDialog(EXAMINATION_SUBMIT_DIALOG_ID);
						}else{
							Toast.makeText(this, "您尚未完成试卷，请完成后再提交！", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}else if(item.getItemId() == android.R.id.home){
			// The up/home arrow simply closes the screen and drops any unsubmitted answers.
			finish();
		}else{
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result=null;
		if(id == EXAMINATION_SUBMIT_DIALOG_ID){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			if(type==ExaminationPaperEntity.EXAMINATION_TYPE_QUESTIONNAIRE){
				builder.setTitle(R.string.examination_paper_submit_qtitle);
				builder.setMessage(R.string.examination_paper_submit_qcontent);
			}else{
				builder.setTitle(R.string.examination_paper_submit_etitle);
				builder.setMessage(R.string.examination_paper_submit_econtent);
			}
			builder.setPositiveButton(R.string.examination_paper_submit_yes,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					// question_submit checks completeness again before sending anything.
					question_submit();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.examination_paper_submit_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
				}
			});
			result=builder.create();
		}else{
			result=super.onCreateDialog(id);
		}
		return result;
	}
	
	/*
	 * 重置题目
	 * */
	public void question_reset(){
		current_question=0;
	}
	
	/*
	 * 上一道题
	 * */
	public void question_prev(){
		// Stays at 0 on the first question.
		if(current_question > 0){
			current_question--;
		}
	}
	/*
	 * 下一道题
	 * */
	public void question_next(){
		// Stops at the last index. With 5 questions, current_question 4 stays 4.
		if(current_question >= 0 && alist!=null && alist.size()>0 && current_question<alist.size()-1){
			current_question++;
		}
	}
	
	/*
	 * 点击选择当前题目的某一个选项
	 * */
	public void question_action(int index){
		// index is 1-based, from 1 to QUESTION_MAX_ANSWERS, matching the row numbers onClick
		// passes in.
		if(current_question >= 0 && alist!=null && current_question < alist.size() && index >= 1 && index <= ExaminationQuestionEntity.QUESTION_MAX_ANSWERS){
			ExaminationQuestionEntity entity=alist.get(current_question);
			// Single-choice and judge questions keep one choice in result_s. Choosing another
			// repaints only the old and new rows; tapping the chosen row again changes nothing.
			if(entity.type == ExaminationQuestionEntity.QUESTION_TYPE_SINGLE || entity.type==ExaminationQuestionEntity.QUESTION_TYPE_JUDGE){
				if(entity.result_s !=index){
					if(entity.result_s >=1 && entity.result_s<=ExaminationQuestionEntity.QUESTION_MAX_ANSWERS){
						question_backgrounds[entity.result_s-1].setBackgroundColor(0xFFFFFFFF);
					}
					question_backgrounds[index-1].setBackgroundColor(0xFFFCD5B4);
					entity.result_s=index;
				}
			}else if(entity.type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE){
				// Multiple choice toggles the tapped option and repaints only that row.
				if(entity.MultipleChoiceIsSelected(index)){
					question_backgrounds[index-1].setBackgroundColor(0xFFFFFFFF);
					entity.MultipleChoiceSelect(index, false);
				}else{
					question_backgrounds[index-1].setBackgroundColor(0xFFFCD5B4);
					entity.MultipleChoiceSelect(index, true);
				}
			}
		}
	}
	
	/*
	 * 提交试卷答案
	 * */
	public void question_submit(){
		if(current_question >= 0 && alist!=null && alist.size()>0){
			boolean all_answer=true;
			for(int i=0;i < alist.size();i++){
				ExaminationQuestionEntity entity=alist.get(i);
				if(entity.IsAnswered()==false){
					all_answer=false;
				}
			}
			if(all_answer){
				// Each question becomes one answer element. For a single-choice question with
				// option 2 picked, result_s="2". A question never answered that way keeps the -1
				// set during parsing. result_m comes from the entity's multiple-choice state, and
				// result_t is always empty.
				StringBuilder xmlbuilder=new StringBuilder(4096);
				xmlbuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><answers>");
				for(int i=0;i<alist.size();i++){
					ExaminationQuestionEntity entity=alist.get(i);
					xmlbuilder.append(String.format("<answer result_t=\"\" result_m=\"%s\" result_s=\"%d\" "
							+ "qindex=\"%d\" acount=\"%d\" qid=\"%d\" />",
							entity.MultipleChoiceResult(),
							entity.result_s,
							entity.index,
							entity.count,
							entity.id));
				}
				xmlbuilder.append("</answers>");
				String url=String.format("https://learning.example/interfaces/op_exam.ashx?cmd=6&aid=%d&eid=%d", aid,eid);
				url+=AppContext.getAppContext().getLoginParams();
				
				// A new thread is made for every submission because a Thread can be started only
				// once.
				SubmitThreadTask submit_helper=new ExaminationTestActivity.SubmitThreadTask();
				submit_helper.submit(handler, url, xmlbuilder.toString());
				// Setting the flag after start is still ordered correctly: the thread's reply is
				// handled on this same main thread, and that happens only after this method
				// returns.
				issubmiting=true;
			}
		}
	}
	
	
	/*
	 * 更新当前题目
	 * */
	public void update_question_layout(){
		// Draws the current question when one exists; otherwise the else branch shows the loading
		// placeholder.
		if(current_question >= 0 && alist!=null && current_question < alist.size()){
			
			ExaminationQuestionEntity entity=alist.get(current_question);
			question_content.setText(entity.content);
			question_num.setText(String.format("第%d题", current_question+1));
			question_type.setText(entity.GetTypeString());
			if(type==ExaminationPaperEntity.EXAMINATION_TYPE_QUESTIONNAIRE){
				question_score.setText(String.format("共%d题", alist.size()));
			}else{
				question_score.setText(entity.point+"分");
			}
			// Rows past entity.count are hidden. With count 4, rows 1 to 4 show answers[0..3] and
			// rows 5 to 8 are gone, so answers, sized by count, is never read past its end.
			for(int i=0;i<question_layouts.length;i++){
				if(entity.count < i+1){
					question_layouts[i].setVisibility(View.GONE);
				}else{
					question_items[i].setText(entity.answers[i]);
					question_layouts[i].setVisibility(View.VISIBLE);
					// Rows are disabled once submitted, which freezes the answers shown with the
					// feedback.
					question_layouts[i].setEnabled(issubmit==false);
					
					// Row highlights are rebuilt from the stored answer on every redraw, so moving
					// between questions restores each question's selection.
					if(entity.type == ExaminationQuestionEntity.QUESTION_TYPE_SINGLE || entity.type==ExaminationQuestionEntity.QUESTION_TYPE_JUDGE){
						if(entity.result_s == i+1){
							question_backgrounds[i].setBackgroundColor(0xFFFCD5B4);
						}else{
							question_backgrounds[i].setBackgroundColor(0xFFFFFFFF);
						}
					}else if(entity.type==ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE){
						if(entity.MultipleChoiceIsSelected(i+1)){
							question_backgrounds[i].setBackgroundColor(0xFFFCD5B4);
						}else{
							question_backgrounds[i].setBackgroundColor(0xFFFFFFFF);
						}
					}
				}
			}
			
			question_info.setText(String.format("第%d题/共%d题", current_question+1,alist.size()));
			
			// Prev is greyed and disabled on the first question, and next on the last. Both stay
			// enabled in between.
			if(current_question==0){
				question_prev.setEnabled(false);
				question_prev.setTextColor(0xFFC0C0C0);
			}else{
				question_prev.setEnabled(true);
				question_prev.setTextColor(0xFF0080FF);
			}
			
			if(current_question==alist.size()-1){
				question_next.setEnabled(false);
				question_next.setTextColor(0xFFC0C0C0);
			}else{
				question_next.setEnabled(true);
				question_next.setTextColor(0xFF0080FF);
			}
			// Feedback appears only for exams after a successful submit. Questionnaires never show
			// it.
			if(issubmit && type!=ExaminationPaperEntity.EXAMINATION_TYPE_QUESTIONNAIRE){
				if(entity.IsSucceeded()){
					result_content.setText("回答正确！");
				}else{
					result_content.setText("回答错误，正确答案是：" + entity.GetRightString());
				}
				result_layout.setVisibility(View.VISIBLE);
			}
		}else{
			// Loading or failed state: all rows hidden, navigation disabled, and a waiting message
			// shown.
			for(int i=0;i<question_layouts.length;i++){
				question_layouts[i].setVisibility(View.GONE);	
			}
			result_content.setText("");
			result_layout.setVisibility(View.GONE);
			
			question_content.setText("正在向服务器获取数据，请稍候...");
			question_num.setText("");
			question_type.setText("");
			question_score.setText("");
			
			question_info.setText("第0题/共0题");
			
			question_prev.setEnabled(false);
			question_prev.setTextColor(0xFFC0C0C0);
			
			question_next.setEnabled(false);
			question_next.setTextColor(0xFFC0C0C0);
		}
		return;
	}

	/*
	 * 解析获取的数据
	 * */
	public List<ExaminationQuestionEntity> _parse_data(String datastr){
		List<ExaminationQuestionEntity> list=null;
		// Returns null for empty input, a negative errcode, or any parse error. The caller treats
		// null as failure.
		if(datastr == null || datastr.length()==0){
			return null;
		}
		try{
			JSONObject jObject=new JSONObject(datastr);
			int errcode=jObject.getInt("errcode");
			if(errcode < 0){
				return null;
			}
			// Any exception while reading items, such as a missing key, throws away the whole list
			// instead of returning part of it.
			list=new ArrayList<ExaminationQuestionEntity>();
			JSONArray jsonArray=jObject.getJSONArray("items");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jobject=jsonArray.getJSONObject(i);
				ExaminationQuestionEntity model=new ExaminationQuestionEntity();
				model.id=jobject.getInt("qid");
				model.content=ComConvert.TextDecodeContext(jobject.getString("content"));
				model.type=jobject.getInt("type"); //2多选，1和5按单选处理
				model.count=jobject.getInt("anum");
				// The answers array is sized by anum, and option texts are read from keys a1 to
				// aN.
				model.answers=new String[model.count];
				model.index=jobject.getInt("qindex");
				model.point=jobject.getInt("point");
				model.right_s=jobject.getInt("right_s");
				model.right_m=ExaminationQuestionEntity.ConvertMultiAnswer(jobject.getString("right_m"));
				// -1 means no single choice made yet, which lies outside the valid 1-based option
				// range.
				model.result_s =-1;
				model.result_t="";
				for(int k=0;k<model.count;k++){
					model.answers[k]=ComConvert.TextDecodeContext(jobject.getString("a"+(k+1)));
				}
				// Clears every multiple-choice flag so each question starts unanswered.
				for(int k=0;k<ExaminationQuestionEntity.QUESTION_MAX_ANSWERS;k++){
					model.result_m[k]=false;
				}
				list.add(model);
			}
		}catch(Exception e){
			e.printStackTrace();
			list=null;
		}
		return list;
	}
	
	
	// One-shot background poster for the answer XML. It reports through the handler given to
	// submit with a status code and no payload.
	public class SubmitThreadTask extends Thread{
		public static final int REQUEST_STATUS_SUCCESS=2048;
		public static final int REQUEST_STATUS_ERROR=2049;
		public static final int REQUEST_STATUS_EXCEPTION=2050;
		
		private Handler handler;
		private String url="";
		private String xml="";
		private boolean isrequesting=false;
		
		public SubmitThreadTask(){
			
		}
		
		/**
		 * Stores the request and starts the thread. It must be called only once per instance.
		 */
		public void submit(Handler handler,String url,String xml){
			this.handler=handler;
			this.url=url;
			this.xml=xml;
			isrequesting=true;
			this.start();
		}
		
		public boolean isrequesting(){
			return isrequesting;
		}
		
		/**
		 * Returns the reply's errcode, or -1 when the text is not JSON or lacks the key. run
		 * treats only 0 as success.
		 */
		public int josin_returncode(String datastr){
			int errcode=-1;
			try{
				JSONObject jObject=new JSONObject(datastr);
				errcode=jObject.getInt("errcode");
			}catch(Exception e){
				e.printStackTrace(); 
				errcode=-1;
			}
			return errcode;
		}
		
		@Override
		public void run() {		
			try{
				HttpClient httpClient=new DefaultHttpClient();
				httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); // the platform's own https socket factory
				// The body is encoded as UTF-8, matching the encoding declared in the XML header.
				StringEntity xmlEntity =new StringEntity(xml.toString(),"UTF-8");
				HttpPost httpost = new HttpPost(url);
				httpost.setEntity(xmlEntity);
				HttpResponse httpResponse = httpClient.execute(httpost);
				// A non-200 status, a missing body, or a thrown error all map to EXCEPTION. ERROR
				// is reserved for a reply whose errcode is not 0.
				if(httpResponse.getStatusLine().getStatusCode()==200){
					HttpEntity entity=httpResponse.getEntity();
					if(entity==null){
						handler.sendEmptyMessage(SubmitThreadTask.REQUEST_STATUS_EXCEPTION);
					}else{
						String responseText=EntityUtils.toString(entity);
						if(josin_returncode(responseText)==0){
							handler.sendEmptyMessage(SubmitThreadTask.REQUEST_STATUS_SUCCESS);
						}else{
							handler.sendEmptyMessage(SubmitThreadTask.REQUEST_STATUS_ERROR);
						}
					}
				}else{
					handler.sendEmptyMessage(SubmitThreadTask.REQUEST_STATUS_EXCEPTION);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(SubmitThreadTask.REQUEST_STATUS_EXCEPTION);
			}
			// Cleared after the outcome message has been sent, whatever the result.
			isrequesting=false;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Option taps repaint their own rows inside question_action. Prev and next change the
		// whole question, so they need a full redraw.
		switch(v.getId()){
		case R.id.examination_question_layout_1:
			question_action(1);
			break;
		case R.id.examination_question_layout_2:
			question_action(2);
			break;
		case R.id.examination_question_layout_3:
			question_action(3);
			break;
		case R.id.examination_question_layout_4:
			question_action(4);
			break;
		case R.id.examination_question_layout_5:
			question_action(5);
			break;
		case R.id.examination_question_layout_6:
			question_action(6);
			break;
		case R.id.examination_question_layout_7:
			question_action(7);
			break;
		case R.id.examination_question_layout_8:
			question_action(8);
			break;
		case R.id.examination_question_prev:
			question_prev();
			update_question_layout();
			break;
		case R.id.examination_question_next:
			question_next();
			update_question_layout();
			break;
		}
	}
}
