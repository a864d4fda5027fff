/*
 * Loads a group's questionnaires from a server and shows each by name. init stores a URL template
 * with the group id and user id, then refresh formats it and starts an asynchronous GET that
 * reports back to the handler. The handler parses the JSON reply into GroupQuestionnaireEntity
 * objects and, when at least one was read, swaps them in as the backing list and notifies the
 * view. Tapping a row opens GroupQuestionnaireDetailActivity with that row's eid.
 */
package com.alvilix.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.common.HttpRequestAsync;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从接口中，异步请求数据
 */
public class GroupQuestionnaireAdapter extends BaseAdapter {

	/**
	 * Marks this adapter's reply so the handler can tell it from other messages.
	 */
	private static final int REQUEST_REFRESH_WHAT = 1024;
	private String format_url;
	
	private boolean initialized = false;
	
	// 从服务器请求数据
	private HttpRequestAsync httpRequest = new HttpRequestAsync();
	
	private int aid;
	private int uid;
	private Context context;
	
	private List<GroupQuestionnaireEntity> alist;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == REQUEST_REFRESH_WHAT){
				// Only a successful request is parsed; other results just free the request.
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					List<GroupQuestionnaireEntity> returnlist = _parse_data(httpRequest.getResponseText());
					// A failed parse or an empty list leaves the rows already shown.
					if (returnlist == null || returnlist.size() <= 0) {
						httpRequest.free();
						return;
					}
					alist.clear();
					alist = returnlist;
					notifyDataSetChanged();
				}
				// The request is freed after every reply carrying this code.
				httpRequest.free();
			}
		}
	};
	
	public GroupQuestionnaireAdapter(Context context) {
		this.context = context;
		alist = new ArrayList<GroupQuestionnaireEntity>();
	}
	
	public void init(String url , int aid , int uid) {
		this.format_url = url;
		this.aid = aid;
		this.uid = uid;
		initialized = true;
		refresh();
	}
	
	/**
	 * 清空、释放资源
	 */
	public synchronized void free(){
		// Guarded so free does nothing before init or on a second call.
		if(initialized){
			httpRequest.free();
			if(alist != null){
				alist.clear();
			}
			initialized = false;
		}
	}
	
	/**
	 * 从数据源刷新
	 */
	public synchronized void refresh(){
		// A refresh asked for during a running GET is dropped.
		if(!httpRequest.isRequesting()){
			// With "aid=%d&uid=%d", aid 3 and uid 42, the query becomes "aid=3&uid=42".
			String url = String.format(format_url , aid , uid);
			httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);
		}
	}
	
	@Override
	public synchronized int getCount() {
		return alist.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return alist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// A position past the count returns null.
		if(position<getCount()){
			GroupQuestionnaireEntity entity = (GroupQuestionnaireEntity)this.getItem(position);
			v = convertView;
			if(v == null){
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.questionnaire_item_layout, null);
			}
			// Copied to a final local so the listener opens the row bound now, even on a recycled
			// view.
			final int eid = entity.eid;
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, GroupQuestionnaireDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("eid", eid);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			
			// 填充数据
			// 标题
			((TextView)v.findViewById(R.id.questionnaire_name)).setText(entity.name);
		}
		return v;
	}

	public List<GroupQuestionnaireEntity> _parse_data(String datastr) {
		List<GroupQuestionnaireEntity> list = null;
		if (datastr == null || datastr.length() == 0)
			return list;
		else {
			try{
				list = new ArrayList<GroupQuestionnaireEntity>();
				
				JSONObject json = new JSONObject(datastr);
	    		int code = json.getInt("errcode");
	    		
	    		// An errcode of -1 yields null; other codes go on to read items.
	    		if(-1 == code) {
	    			return null;
	    		}
	    		
	    		JSONArray jsonArray = (new JSONObject(datastr)).getJSONArray("items");
	    		for (int i = 0; i < jsonArray.length(); i++) {
	    			JSONObject jobject = jsonArray.getJSONObject(i);
	    			GroupQuestionnaireEntity model = new GroupQuestionnaireEntity();
	    			// All four keys are required; a missing one throws and the catch below returns
	    			// null.
	    			model.eid = jobject.getInt("eid");
	    			model.name = jobject.getString("name");
	    			model.status = jobject.getInt("status");
	    			model.style = jobject.getInt("style");
	    			list.add(model);
	    		}
			}catch(Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
}
