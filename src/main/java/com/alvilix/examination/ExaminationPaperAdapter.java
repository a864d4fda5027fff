/*
 * Lists examination papers fetched from the server and opens a test screen when a row is tapped.
 * init stores the URL templates and filter values and calls refresh, which starts an asynchronous
 * GET through httpRequest. The reply comes back as a message to handler, which parses it with
 * _parse_data, swaps the rows and calls notifyDataSetChanged. alist is the one backing list read
 * by getCount, getItem and getView. free clears that list and releases the request, but only after
 * init has run.
 */
package com.alvilix.examination;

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
import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExaminationPaperAdapter extends BaseAdapter {

	/**
	 * Message code passed to openGet and matched in handler, so only replies to this adapter's
	 * refresh are processed.
	 */
	private final int REQUEST_REFRESH_WHAT = 1024;
	private Context context;
	private List<ExaminationPaperEntity> alist;
	
	private int aid;
	private int mid;
	private int mtype;
	private int etype;
	
	private String format_url_aid;
	private String format_url_mid;

	/**
	 * Guards free, so it only releases the request and clears rows once init has run.
	 */
	private boolean initialized = false;
	
    private HttpRequestAsync httpRequest = new HttpRequestAsync();
    
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REQUEST_REFRESH_WHAT) {
            	if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
            		List<ExaminationPaperEntity> returnlist = _parse_data(httpRequest.getResponseText());
                	// A successful reply with at least one item replaces alist. A null or empty
                	// parse result empties it, so a malformed reply also blanks the list. A failed
                	// request skips this block and leaves the rows and view as they were.
                	if (returnlist != null && returnlist.size() > 0) {
                		alist.clear();
                		alist = returnlist;
                	} else {
                		alist.clear();
                	}
                	notifyDataSetChanged();
            	} 
            	// Freed after every reply with this code, whether or not it succeeded.
            	httpRequest.free();
            }
        }
    };
    
	public ExaminationPaperAdapter(Context context) {
		this.context = context;
		this.alist = new ArrayList<ExaminationPaperEntity>();
	}

	/**
	 * Must run before the list is shown: refresh formats the stored templates, and the row click
	 * handler reads aid.
	 */
	public void init(String format_aid, String format_mid, int aid, int mid, int mtype, int etype) {
		this.format_url_aid = format_aid;
		this.format_url_mid = format_mid;
		this.aid = aid;
		this.mid = mid;
		this.mtype = mtype;
		this.etype = etype;
		this.initialized = true;
		this.refresh();
	}
	
	public synchronized void free() {
		if (this.initialized) {
			this.httpRequest.free();
			if (this.alist != null)
				this.alist.clear();
			this.initialized = false;
		}
	}
	
	public synchronized void refresh() {
		// Does nothing while httpRequest reports a request in flight, so repeated calls never
		// overlap.
		if (!httpRequest.isRequesting()) {
			String url;
			// A negative mid selects the aid template, filled with aid, mtype and etype in that
			// order. Otherwise the mid template gets mid alone. For example, mid -1 and aid 7 fill
			// format_url_aid with 7, mtype, etype. Login parameters are appended to either URL.
			if (this.mid < 0) {
				url = String.format(format_url_aid, this.aid, this.mtype, this.etype) + AppContext.getAppContext().getLoginParams();
				this.httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);		
			} else {
				url = String.format(format_url_mid, this.mid) + AppContext.getAppContext().getLoginParams();
				this.httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);		
			}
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
		// Returns null for a position past the end of alist; otherwise it reuses convertView when
		// given and fills it from the entity.
		if (position < this.getCount()) {
			final ExaminationPaperEntity entity = (ExaminationPaperEntity) this.getItem(position);		
			v = convertView == null ? LayoutInflater.from(context).inflate(R.layout.examination_paper_layout, null) : convertView;
			v.setId(entity.eid);
			((TextView)v.findViewById(R.id.examination_paper_name)).setText(entity.name);
			((TextView)v.findViewById(R.id.examination_paper_module)).setText(entity.mname);
			// Questionnaires show only the question count; every other type also shows the total
			// points.
			if (entity.type == ExaminationPaperEntity.EXAMINATION_TYPE_QUESTIONNAIRE)
				((TextView)v.findViewById(R.id.examination_paper_point)).setText(entity.qcount + "题");
			else 
				((TextView)v.findViewById(R.id.examination_paper_point)).setText(entity.qcount + "题，" + entity.tpoint + "分");
			// The listener captures this row's entity, so a tap starts ExaminationTestActivity
			// with that paper's eid, type, qcount, tpoint and name, plus the adapter's aid.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, ExaminationTestActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("aid", aid);
					bundle.putInt("eid", entity.eid);
					bundle.putInt("type", entity.type);
					bundle.putInt("count", entity.qcount);
					bundle.putInt("point", entity.tpoint);
					bundle.putString("name", entity.name);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		}
		return v;
	}
	
	/**
	 * Returns null for a null or empty reply or for errcode -1. It also returns null when any item
	 * lacks a key or holds the wrong type, because every exception is caught. Otherwise it returns
	 * one entity per element of items, in order, and that list may be empty.
	 */
	public List<ExaminationPaperEntity> _parse_data(String datastr) {
		if (datastr == null || datastr.length() == 0)
			return null;
		
	    try {
	    	List<ExaminationPaperEntity> list = new ArrayList<ExaminationPaperEntity>();
	    	int errcode = new JSONObject(datastr).getInt("errcode");
	    	if (errcode == -1)
	    		return null;

			// The text is parsed a second time here rather than reusing the first object.
			JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
		    for (int i = 0; i < jsonArray.length(); i++) {
		    	JSONObject jobject = jsonArray.getJSONObject(i);
		    	ExaminationPaperEntity model = new ExaminationPaperEntity();
		    	model.eid = jobject.getInt("eid");
		    	model.mid = jobject.getInt("mid");
		    	model.name = jobject.getString("name");
		    	model.mname = jobject.getString("mname");
		    	model.style = jobject.getInt("style");
		    	model.type  = jobject.getInt("type");
		    	model.ctime = jobject.getLong("ctime");
		    	model.qcount = jobject.getInt("qcount");
		    	model.tpoint = jobject.getInt("tpoint");
		    	list.add(model);
		    }
		    return list;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
	}
}
