/*
 * Loads a questionnaire's questions over HTTP and shows each one as a numbered title with a radio
 * group of its answers. init stores the query parameters and calls refresh, which starts an
 * asynchronous GET. handler receives the reply on the main thread, parses it with _parse_data and
 * replaces the items. The radio listeners write picks back into the shared entities, and
 * fetchResult turns those picks into the XML the activity submits. havesubmit records whether
 * answers were already sent.
 */
package com.alvilix.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GroupQuestionnaireDetailAdapter extends BaseAdapter implements SpinnerAdapter {

	private final  int REQUEST_REFRESH_WHAT = 1024;
	private Context         context;
	private List<GroupQuestionnaireDetailEntity>	alist;
	private  ComInterface.OnBaseAdapterListener listener;
	
	private  boolean       initialized = false;	
	private  String        format_url ;          //请求URL
	private  int           qid;                  //问卷ID
	private  int           uid;
	private  String        idnum;                //学员号
	private  boolean       havesubmit = false;

	private  ImageLoader   mImageLoader;
	
	public GroupQuestionnaireDetailAdapter(Context context) {
		super();
		this.context = context;
		this.alist = new ArrayList<GroupQuestionnaireDetailEntity>();
		// Its cache is cleared after each successful load.
		this.mImageLoader = new ImageLoader(context, "/learning");
	}

	public void init(String url, int qid, int uid, String idnum, ComInterface.OnBaseAdapterListener listener) {
		this.format_url = url;	
		this.qid    = qid;	
		this.idnum  = idnum;
		this.uid    = uid;
		this.listener = listener;
		this.initialized = true;
		
		refresh();
	}
	
	/**
	 * Does nothing before init has run.
	 */
	public synchronized void free() {
		if(initialized) {
			httpRequest.free();
			if(alist != null)alist.clear();
		}
	}
	
	public synchronized void refresh() {
		// While a GET is still running no second one starts, but the listener is still told that
		// progress completed.
		if(httpRequest.isRequesting()) {
			if(listener != null)listener.onProgressCompleted();
			return ;
		}
		// format_url must take an int and then a string, filled with qid and idnum.
		String url = String.format(format_url, qid, idnum);
		httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);
	}	
	
	public synchronized String  fetchResult() {
		// Builds the body by string formatting. For example, qid 7 with two questions, qindex 1
		// and 2, answered 3 and 1, gives <answers aid="7" idnum="..."><answer qindex="1"
		// result="3" /><answer qindex="2" result="1" /></answers> after the XML declaration.
		String result_xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><answers aid=\"%d\" idnum=\"%s\">", qid, idnum);
		for(int i=0;i<alist.size();i++) {
			result_xml += String.format("<answer qindex=\"%d\" result=\"%d\" />",
					alist.get(i).qid, alist.get(i).answer_myself);
		}
		result_xml += "</answers>";
		return result_xml;
	}
	
	public void  setSubmit() {
		havesubmit = true;
	}
	
	public boolean  haveSubmit() {
		return havesubmit;
	}
	
	@Override
	public int getCount() {
		return alist.size();
	}

	@Override
	public Object getItem(int position) {
		return alist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GroupQuestionnaireDetailEntity entity = (GroupQuestionnaireDetailEntity) getItem(position);
		//获取布局
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new view is inflated for every row rather than reusing convertView, so each radio
		// group is rebuilt from the entity's current answer.
		View view = inflater.inflate(R.layout.questionnaire_question_layout, null);
		TextView content_text = (TextView)view.findViewById(R.id.questionnaire_title);
		// Rows are numbered from 1 by list position, not by qid.
		content_text.setText(Integer.toString(position+1) + ". " + entity.content);		
		// Only type 1 questions get answer buttons; other types show just the numbered text.
		if(entity.type == 1){
			RadioGroup content_radiogroup = (RadioGroup)view.findViewById(R.id.questionnaire_radio);
			content_radiogroup.removeAllViews();
			// The tag keeps the row's position as text so the listener can find the entity in
			// alist. The bounds check covers a list that was cleared or replaced after the row was
			// drawn.
			content_radiogroup.setTag(Integer.toString(position));
			content_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int index = Integer.parseInt((String)group.getTag());
					if(index >= 0 && index < alist.size()) {
						GroupQuestionnaireDetailEntity entity = alist.get(index);
						entity.answer_myself = checkedId;
					}
				}
			});
			// Button ids run from 1 to answer_count, so checkedId is the 1-based answer number
			// stored in answer_myself. For answer_count 4 the ids are 1 to 4, and a value of 0 or
			// below checks no button.
			for(int i = 0; i<entity.answer_count; i++){
				RadioButton radio_item = new RadioButton(context);
				radio_item.setText(entity.answers[i]);
				radio_item.setTextColor(Color.BLACK);
				radio_item.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 14.0);
				radio_item.setId(i + 1);
				radio_item.setChecked(entity.answer_myself == (i+1));
				content_radiogroup.addView(radio_item);
			}
		}
		return view;
	}
	
	public List<GroupQuestionnaireDetailEntity> _parse_data(String datastr) {
		// Returns null for no text, for errcode -1 and for any parse failure, and an empty list
		// when "items" is empty; on null the handler keeps the old items.
		if((datastr == null) || (datastr == "")) {
			return null;
		}

		List<GroupQuestionnaireDetailEntity> list = null;
		try {
			list = new ArrayList<GroupQuestionnaireDetailEntity>();
			JSONObject jsonObjs = new JSONObject(datastr);
			if(jsonObjs.getInt("errcode") != -1) {
				JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
				for(int i=0;i<jsonArray.length();i++) {
					JSONObject jobject = jsonArray.getJSONObject(i);
					GroupQuestionnaireDetailEntity item = new GroupQuestionnaireDetailEntity();
					item.qid                    = jobject.getInt("qindex");
					item.type                   = jobject.getInt("qtype");
					item.content                = jobject.getString("qcontent");
					item.answer_count           = jobject.getInt("anum");
					item.answer_right           = jobject.getInt("righta");
					item.answer_myself          = jobject.getInt("myanswer");
					// Answer texts come from keys a1 to aN, where N is anum; a missing key throws
					// and drops the whole list.
					item.answers                = new String[item.answer_count];
					for(int j=0;j<item.answer_count;j++)
					{
						item.answers[j] = jobject.getString("a" + (j+1));
					}
					list.add(item);
				}
			}else{
				list = null;
			}
		}
		catch (Exception e) {	
			e.printStackTrace();
			list = null;
		}		
		return list;
	}
	
	//HTTP请求类
	private HttpRequestAsync httpRequest = new HttpRequestAsync();
	@SuppressLint("HandlerLeak")
	Handler  handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Called on the main thread for the reply to refresh's GET.
			if(msg.what == REQUEST_REFRESH_WHAT) {
				//成功
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					List<GroupQuestionnaireDetailEntity>  return_list;
					return_list = _parse_data(httpRequest.getResponseText());
					if(return_list != null) {
						alist.clear();
						// An empty list still clears the old items and shows a toast.
						if(return_list.size() == 0)
							Toast.makeText(context, "暂时无法访问问卷调查", Toast.LENGTH_LONG).show();
						else {
							for(int i=0;i<return_list.size();i++){
								// A saved answer of 1 or more from the server marks the
								// questionnaire as already submitted, which makes the activity
								// refuse a second submit.
								if(return_list.get(i).answer_myself > 0) {
									havesubmit = true;
								}
								alist.add(return_list.get(i));
							}
						}
						//清除ImageLoader的缓存.
						mImageLoader.clearCache();
						notifyDataSetChanged();
					}
				}
				
				// The request is freed after every reply, success or not, and the listener is
				// always told.
				httpRequest.free();
				
				//通知刷新完成
				if(listener != null)
					listener.onProgressCompleted();				
			}
		}		
	};
}
