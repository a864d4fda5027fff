/*
 * Holds the list of exam modules shown in the drawer, loaded in the background from a URL built
 * from format_url and aid. init stores both and calls refresh, which starts an HttpRequestAsync
 * GET whose completion arrives as a message on handler. handler parses the JSON, puts an "所有模块"
 * entry with mid -1 first, swaps in the new list and frees the request so that a later refresh can
 * run. getView highlights the row whose mid matches the one given to setSelectItem.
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
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExaminationModuleAdapter extends BaseAdapter {
	/**
	 * Tags completion messages from httpRequest; handler ignores every other what.
	 */
	private final int REQUEST_REFRESH_WHAT				= 1024;

	/**
	 * 是否已经初始化标志
	 */
	private boolean initialized						= false;

	private int aid;
	private int mid;
	private String format_url;
	private HttpRequestAsync httpRequest			= new HttpRequestAsync();
	private Context context;
	private List<ExaminationModuleEntity> alist;
	
	/**
	 * 刷新数据
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// A Handler built with no arguments is bound to the Looper of the thread that creates the
		// adapter, so the list is replaced on that thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == REQUEST_REFRESH_WHAT) {
				if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					ExaminationModuleEntity model = new ExaminationModuleEntity();
					// mid -1 matches the activity's no-module value, and ecount -1 makes getView
					// leave the info text empty.
					model.mid = -1;
					model.name = "所有模块";
					model.type = 0;
					model.ctime = 0;
					model.ecount = -1;

					List<ExaminationModuleEntity> returnlist = _parse_data(httpRequest.getResponseText());
					// _parse_data returns null for empty text, errcode -1 or a parse error, so the
					// list then holds only the "所有模块" entry.
					if (returnlist == null || returnlist.size() <= 0) {
						returnlist = new ArrayList<ExaminationModuleEntity>();
					}
			
					alist.clear();
					alist = returnlist;
					alist.add(0, model);
					notifyDataSetChanged();
				}
				// Runs after success and failure alike; it clears requestthread, and without it
				// isRequesting would stay true and refresh would never start another request.
				httpRequest.free();
			}
		};
	};
	
	public ExaminationModuleAdapter(Context cont) {
		context = cont;
		alist = new ArrayList<ExaminationModuleEntity>();
	}

	public void init(final String url, final int aid) {
		format_url = url;
		this.aid = aid;
		initialized = true;
		refresh();
	}
	
	public synchronized void free() {
		if (initialized) {
			httpRequest.free();
			if (null != alist) {
				alist.clear();
			}
			initialized = false;
		}
	}
	
	public synchronized void refresh() {
		if (!httpRequest.isRequesting()) {
			// For example, a format ending "aid=%d" with aid 5 gives "aid=5", and the login
			// parameters are appended after it unchanged.
			String url = new StringBuilder()
									.append(String.format(format_url, aid))
									.append(AppContext.getAppContext().getLoginParams())
									.toString();
			httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);
		}
	}
	
	public synchronized void setSelectItem(final int mid) {
		this.mid = mid;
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
		View view = null;
		// Returns a null view for any position past the end of the list.
		if (position < getCount()) {
			ExaminationModuleEntity model = (ExaminationModuleEntity) getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				convertView = inflater.inflate(R.layout.examination_module_layout, null);
			}

			view = convertView;
			view.setId(model.mid);
			((TextView)view.findViewById(R.id.examination_module_name)).setText(model.name);
			((TextView)view.findViewById(R.id.examination_module_info)).setText((model.ecount < 0) ? "" : "试卷数：" + model.ecount);
			// The selected row gets the highlight colour, and every other row is set to 0
			// (transparent) so that a recycled view does not keep an old highlight.
			if (mid == model.mid) {
				convertView.setBackgroundColor(0xFF00A2E8);
			} else {
				view.setBackgroundColor(0);
			}
			 
		}

		return view;
	}

	/**
	 * 解析服务器数据列表数据
	 */
	public List<ExaminationModuleEntity> _parse_data(final String datastr) {
		List<ExaminationModuleEntity> list = null;
		
		if (datastr != null && datastr.length() != 0) {
			try {
				list = new ArrayList<ExaminationModuleEntity>();
				// Only errcode -1 counts as failure; any other value, including 0, goes on to read
				// items, and a missing errcode throws and yields null.
				if (new JSONObject(datastr).getInt("errcode") != -1) {
					JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jobject = jsonArray.getJSONObject(i);
						ExaminationModuleEntity model = new ExaminationModuleEntity();
						// A missing or mistyped key in any item throws, so the whole result
						// becomes null rather than a partial list.
						model.mid = jobject.getInt("mid");
						model.name = jobject.getString("name");
						model.type = jobject.getInt("mtype");
						model.ctime = jobject.getLong("ctime");
						model.ecount = jobject.getInt("ecount");
						
						list.add(model);
					}
				} else {
					list = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}

		return list;
	}
}
