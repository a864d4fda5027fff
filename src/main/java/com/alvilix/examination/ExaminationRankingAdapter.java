/*
 * Pages ranking rows from the server into a list view, ten at a time. refresh requests the first
 * page, and more requests the page after the rows already held. Both send an asynchronous GET
 * whose reply reaches handler tagged with the request kind. The handler clears alist for a
 * refresh, appends the parsed rows and updates the view. It then always notifies the listener so
 * the caller can stop its progress indicators.
 */
package com.alvilix.examination;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.AppContext;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExaminationRankingAdapter extends BaseAdapter {
	
	/**
	 * The two codes let handler tell a first-page load, which replaces the rows, from a next-page
	 * load, which appends.
	 */
	private final int REQUEST_WHAT_REFRESH = 1024;
	private final int REQUEST_WHAT_MORE = 1025;
	private Context context;
	private List<ExaminationRankingEntity> alist;
	
	private int aid;
	private int mid;

	private String format_url;

	private boolean initialized = false;
	private ComInterface.OnBaseAdapterListener listener;
	
    private HttpRequestAsync httpRequest = new HttpRequestAsync();
    
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REQUEST_WHAT_REFRESH || msg.what == REQUEST_WHAT_MORE) {
            	if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
            		// The rows are cleared before parsing, so a refresh whose reply fails to parse
            		// leaves the list empty. A failed request keeps the old rows.
            		if (msg.what == REQUEST_WHAT_REFRESH) {
            			alist.clear();
            		}
            		// Filled by _parse_data from the reply's result element.
            		MyRankingInfo myinfo = new MyRankingInfo();
            		
            		List<ExaminationRankingEntity> returnlist = _parse_data(httpRequest.getResponseText(), myinfo);
                	if (returnlist != null)
                		for (int i = 0; i < returnlist.size(); i++) {
                			alist.add(returnlist.get(i));
                		}
                	notifyDataSetChanged();
            	} 
            	// Runs for success and failure alike and is followed by the listener, so the
            	// caller's indicators stop either way.
            	httpRequest.free();
            	if (listener != null) 
            		listener.onProgressCompleted();
            }
        }
    };
    
	public ExaminationRankingAdapter(Context context) {
		this.context = context;
		this.alist = new ArrayList<ExaminationRankingEntity>();
	}

	public void init(String format, int aid, int mid, ComInterface.OnBaseAdapterListener listener) {
		this.format_url = format;
		this.aid = aid;
		this.mid = mid;
		this.listener = listener;
		this.initialized = true;
		this.refresh();
	}
	
	public synchronized void free() {
		if (this.initialized) {
			this.httpRequest.free();
			if (this.alist != null)
				this.alist.clear();
			initialized = false;
		}
	}
	
	/**
	 * Always asks for offset 0 with page size 10; like more, it is skipped while a request is in
	 * flight.
	 */
	public synchronized void refresh() {
		if (!httpRequest.isRequesting()) {
			String url = String.format(format_url, this.aid, this.mid, 0, 10) + AppContext.getAppContext().getLoginParams();
			this.httpRequest.openGet(url, 0, handler, REQUEST_WHAT_REFRESH);		
		}
	}
	
	/**
	 * The current row count is the offset, so with 20 rows held this asks for ten rows starting at
	 * offset 20.
	 */
	public synchronized void more() {
		if (!httpRequest.isRequesting()) {
			String url = String.format(format_url, this.aid, this.mid, this.alist.size(), 10) + AppContext.getAppContext().getLoginParams();
			this.httpRequest.openGet(url, 0, handler, REQUEST_WHAT_MORE);		
		}
	}
	
	public synchronized int getCount() {
		return this.alist.size();
	}

	public synchronized Object getItem(int position) {
		return this.alist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// Returns null past the end of the rows. The number column shows the entity id, which
		// _parse_data reads from topid.
		if (position < this.getCount()) {
			final ExaminationRankingEntity entity = (ExaminationRankingEntity) this.getItem(position);		
			v = convertView == null ? 
					LayoutInflater.from(context).inflate(R.layout.examination_ranking_item_layout, null) : convertView;
			v.setId(entity.id);
			((TextView)v.findViewById(R.id.examination_ranking_num)).setText("" + entity.id);
			((TextView)v.findViewById(R.id.examination_ranking_name)).setText(entity.sname);
			((TextView)v.findViewById(R.id.examination_ranking_company)).setText(entity.oname);
			((TextView)v.findViewById(R.id.examination_ranking_count)).setText("" + entity.count);
			((TextView)v.findViewById(R.id.examination_ranking_score)).setText("" + entity.score);
		}
		return v;
	}
	
	/**
	 * Returns null on an empty reply or a negative errcode. It also returns null on any JSON
	 * error, including an empty result array or a missing key. Otherwise it fills myinfo from the
	 * first result element and returns one entity per element of items.
	 */
	public List<ExaminationRankingEntity> _parse_data(String datastr, MyRankingInfo myinfo) {
		if (datastr == null || datastr.length() == 0)
			return null;
		
	    try {
	    	List<ExaminationRankingEntity> list = new ArrayList<ExaminationRankingEntity>();
	    	JSONObject jObject = new JSONObject(datastr);
	    	int errcode = jObject.getInt("errcode");
			if (errcode < 0)
				return null;
			// 自己的成绩信息
			JSONObject jobject = jObject.getJSONArray("result").getJSONObject(0);
			myinfo.count = jobject.getInt("mcount");
			myinfo.score = jobject.getInt("mscore");
			myinfo.position = jobject.getInt("mpos");
			// 排名栏
			JSONArray jsonArray = jObject.getJSONArray("items");
		    for (int i = 0; i < jsonArray.length(); i++) {
		    	jobject = jsonArray.getJSONObject(i);
		    	ExaminationRankingEntity model = new ExaminationRankingEntity();
		    	model.id = jobject.getInt("topid");
		    	model.oname = jobject.getString("oname");
		    	model.sname = jobject.getString("sname");
		    	model.score = jobject.getInt("tscore");
		    	model.count = jobject.getInt("acount");
		    	
		    	list.add(model);
		    }
		    return list;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Holds the caller's own count, score and position, read from the reply's result element.
	 */
	public class MyRankingInfo {
		public int count;
		public int position;
		public int score;
	}
	
}
