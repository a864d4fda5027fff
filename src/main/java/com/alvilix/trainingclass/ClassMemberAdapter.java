/*
 * Loads class members page by page from a JSON web service and supplies them as list rows. init
 * stores the URL template and starts a refresh. refresh and more send an asynchronous GET through
 * one shared HttpRequestAsync, and the handler parses the reply with _parse_data, then either
 * replaces or extends alist before notifying the view. A refused call signals onProgressCompleted
 * at once; a started one signals it when its reply is handled, success or not.
 */
package com.alvilix.trainingclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassMemberAdapter extends BaseAdapter implements SpinnerAdapter{
	
	/**
	 * Request codes passed to openGet; the handler uses them to tell a full reload from an
	 * appended page.
	 */
	private final int REQUEST_WHAT_REFRESH = 0x0400;
	private final int REQUEST_WHAT_MORE = 0x0401;
	private boolean initialized = false;
	private HttpRequestAsync httpRequest = new HttpRequestAsync();
	private Context context;
	private String format_url;
	
	private List<ClassMemberEntity> alist;
	private ImageLoader mImageLoader;
	
	private int aid;
	private int type;
	
	public ClassMemberAdapter(Context context) {
		this.context = context;
		this.alist = new ArrayList<ClassMemberEntity>();
		this.mImageLoader = new ImageLoader(context, "/learning");
	}
	
	private ComInterface.OnBaseAdapterListener listener;
	
	/**
	 * Must be called before refresh or more do anything. The URL is a template with four %d slots,
	 * filled as aid, type, paging start and page size 20, and the first load starts immediately.
	 */
	public void init(String url, int aid, int type, ComInterface.OnBaseAdapterListener listener) {
		this.format_url = url;
		this.aid = aid;
		this.type = type;
		this.listener = listener;
		this.initialized = true;
		this.refresh();
	}
	
	/**
	 * Does nothing before init; otherwise it releases the request and empties the list without
	 * notifying the view.
	 */
	public synchronized void free() {
		if(initialized) {
			httpRequest.free();
			if(alist != null) {
				alist.clear();
			}
		}
	}
	
	public synchronized void refresh() {
		if(!initialized) {
			if(listener != null) {
				listener.onProgressCompleted();
			}
			return;
		}
			
		// Only one request runs at a time through the shared httpRequest; a second call is dropped
		// but still signals completion, so the caller's spinner stops.
		if(httpRequest.isRequesting()) {
			if(listener != null) {
				listener.onProgressCompleted();
			}
			return;
		}
		String url = String.format(format_url, aid, type, 0, 20);
		httpRequest.openGet(url, 0, handler, REQUEST_WHAT_REFRESH);
	}
	
	public synchronized boolean more() {
		if(!initialized) {
			if(listener != null) {
				listener.onProgressCompleted();
			}
			return false;
		}
		
		if(httpRequest.isRequesting()) {
			if(listener != null) {
				listener.onProgressCompleted();
			}
			return false;
		}
		
		// the trid of the last loaded member marks where the next page starts
		if(alist.size() <= 0) {
			String url = String.format(format_url, aid, 0, 0, 20);
			httpRequest.openGet(url, 0, handler, REQUEST_WHAT_MORE);
		}else {
			// Example: if the last loaded member has trid 57, the third slot gets 57 and the
			// fourth gets 20; with an empty list, paging starts from 0 as in refresh.
			String url = String.format(format_url, aid, 0, alist.get(alist.size() - 1).trid, 20);
			httpRequest.openGet(url, 0, handler, REQUEST_WHAT_MORE);
		}
		// True only when a request was actually started.
		return true;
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
		// The position doubles as the id, so ids shift when refresh replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassMemberEntity entity = (ClassMemberEntity) getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.trainingclass_member_item_layout, null);
		}
		((TextView) convertView.findViewById(R.id.trainingclass_member_name)).setText(entity.name);
		((TextView) convertView.findViewById(R.id.trainingclass_member_company)).setText(entity.department);
		((TextView) convertView.findViewById(R.id.trainingclass_member_phone)).setText(entity.mphone);
		
		return convertView;
	}
	
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A refresh reply replaces the whole list and clears the image cache. A null parse
			// result leaves the old rows in place, while an empty items array empties the list.
			if (msg.what == REQUEST_WHAT_REFRESH) {
				if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					List<ClassMemberEntity> return_list = _parse_data(httpRequest.getResponseText());
					if (return_list != null) {
						alist.clear();
						for (int i = 0; i < return_list.size(); i++) {
							alist.add(return_list.get(i));
						}
						mImageLoader.clearCache();
						notifyDataSetChanged();
					}
				}
				// Freed whether or not the request succeeded, and the listener is told in both
				// cases.
				httpRequest.free();
				if (listener != null) {
					listener.onProgressCompleted();
				}
			} else if (msg.what == REQUEST_WHAT_MORE) {
				if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					List<ClassMemberEntity> return_list = _parse_data(httpRequest.getResponseText());
					if (return_list != null) {
						// A page reply is appended after the existing rows, and the image cache is
						// kept.
						for (int i = 0; i < return_list.size(); i++) {
							alist.add(return_list.get(i));
						}
						notifyDataSetChanged();
					}
				}
				httpRequest.free();
				if (listener != null) {
					listener.onProgressCompleted();
				}
			}
		};
	};
	
	/**
	 * Returns null for null input, for errcode -1, or for any parsing exception such as a missing
	 * field; otherwise it returns one entity per element of items. The JSON key omobile fills
	 * mphone, and position is never set.
	 */
	public List<ClassMemberEntity> _parse_data(String datastr) {
		List<ClassMemberEntity> return_list = null;
		if (datastr != null && datastr != "") {
			try {
				return_list = new ArrayList<ClassMemberEntity>();
				int errcode = new JSONObject(datastr).getInt("errcode");
				if (errcode == -1) {
					return_list = null;
				} else {
					JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jobject = jsonArray.getJSONObject(i);
						ClassMemberEntity item = new ClassMemberEntity();
						item.trid = jobject.getInt("trid");
						item.stuid = jobject.getString("stuid");
						item.sex = jobject.getString("sex");
						item.idnum = jobject.getString("idnum");
						item.name = jobject.getString("name");
						item.company = jobject.getString("company");
						item.department = jobject.getString("department");
						item.mphone = jobject.getString("omobile");
						item.ophone = jobject.getString("ophone");
						return_list.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return_list = null;
			}
		}
		return return_list;
	}
}
