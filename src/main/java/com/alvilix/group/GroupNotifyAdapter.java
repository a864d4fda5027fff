/*
 * Fetches group notices from a server and shows them as list rows. init stores a URL template and
 * its %d value, then refresh formats the URL and starts an asynchronous GET whose completion comes
 * back to the handler as a message. The handler parses the JSON reply into GroupNotifyEntity
 * objects, replaces the backing list with them and notifies the view. Tapping a row opens
 * HtmlViewActivity on that notice's page.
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
import com.alvilix.function.HtmlViewActivity;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNotifyAdapter extends BaseAdapter{
	private boolean initialized;
	private String format_url;
	/**
	 * Fills the single %d of the template on every refresh.
	 */
	private int aid; // 导入的预留参数
	private HttpRequestAsync httpRequest;

	private final int REQUEST_REFRESH_WHAT = 1024;
	
	private Context context;
	
	private List<GroupNotifyEntity> alist;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == REQUEST_REFRESH_WHAT){
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					// Only REQUEST_SUCCEED is parsed; any other result just frees the request
					// below.
					List<GroupNotifyEntity> returnlist = _parse_data(httpRequest.getResponseText());
					// A null result (empty body, errcode -1 or bad JSON) or an empty list keeps
					// the rows already shown.
					if (returnlist == null || returnlist.size() <= 0) {
						httpRequest.free();
						return;
					}
					alist.clear();
					alist = returnlist;
					notifyDataSetChanged();
				}
				httpRequest.free();
			}
		}
	};
	
	public GroupNotifyAdapter(Context context) {
		httpRequest = new HttpRequestAsync();
		// Stays false until init, so free does nothing on an adapter never initialized.
		initialized = false;
		this.context = context;
		alist = new ArrayList<GroupNotifyEntity>();
	}
	
	/**
	 * 初始化，获取URL以及aid
	 * @param url URL的模板，%d为所要导入的预留参数
	 * @param aid 参数值
	 */
	public void init(String url , int aid) {
		format_url = url;
		this.aid = aid;
		initialized = true;
		refresh();
	}
	
	/**
	 * 释放资源
	 */
	public synchronized void free() {
		if (initialized) {
			httpRequest.free();
			if (alist != null) {
				alist.clear();
			}
			initialized = false;
		}
	}
	
	/**
	 * 从数据源刷新通知内容
	 */
	public synchronized void refresh() {
		// A refresh requested while a GET is still running is dropped, not queued.
		if(!httpRequest.isRequesting()){
			// With a template ending "aid=%d" and aid 7 the URL ends "aid=7"; format_url must
			// already be set by init.
			String url = String.format(format_url, aid);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if(position < getCount()){
			final GroupNotifyEntity entity = (GroupNotifyEntity)getItem(position);
			v = convertView;
			if(v == null){
				v = LayoutInflater.from(context).inflate(R.layout.activity_notify_item, null);
			}
			v.setId(entity.nid);
			// 设置通知标题
			TextView text = (TextView)v.findViewById(R.id.activity_notify_title);
			// For type "News" and title "Exam" the row reads "【News】 Exam".
			text.setText("【"+entity.type+"】 "+entity.title);
			// The listener is replaced on each bind so a recycled view opens its current notice,
			// not the one it showed before.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, HtmlViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", "通知公告");
					// The url read from the JSON is appended to a fixed base address.
					bundle.putString("url", "http://portal.example"+entity.url);
					intent.putExtras(bundle);
					
					context.startActivity(intent);
				}
			});
		}
		return v;
	}

	/**
	 * 解析 JSON 数据
	 */
	public List<GroupNotifyEntity> _parse_data(String datastr) {
		List<GroupNotifyEntity> list = null;
		if (datastr == null || datastr.length() == 0)
			return list;
		else {
			try{
				list = new ArrayList<GroupNotifyEntity>();
				
				JSONObject json = new JSONObject(datastr);
	    		int code = json.getInt("errcode");
	    		
	    		// An errcode of -1 yields null; any other code goes on to read items.
	    		if(-1 == code) {
	    			return null;
	    		}
	    		
	    		JSONArray jsonArray = (new JSONObject(datastr)).getJSONArray("items");
	    		for (int i = 0; i < jsonArray.length(); i++) {
	    			JSONObject jobject = jsonArray.getJSONObject(i);
	    			GroupNotifyEntity model = new GroupNotifyEntity();
	    			// Every field is required; a missing or mistyped key throws and is caught
	    			// below.
	    			model.nid = jobject.getInt("nid");
	    			model.title = jobject.getString("title");
	    			model.tid = jobject.getInt("tid");
	    			model.type = jobject.getString("type");
	    			model.time = jobject.getLong("time");
	    			model.status = jobject.getInt("status");
	    			model.url = jobject.getString("url");
	    			list.add(model);
	    		}
			}catch(Exception e) {
				// Any exception discards the whole list, so a reply is never partly shown.
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
}
