/*
 * Loads and shows the schedule entries for a span of days starting at a chosen date. init stores
 * the query parameters and calls refresh, which starts an asynchronous GET for the current date;
 * previous and next move that date and refresh again. handler receives the reply on the main
 * thread, replaces the items, tells the listener and redraws. It starts one more request when the
 * date changed while the last one ran, so the list ends up matching the date shown.
 */
package com.alvilix.group;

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
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupScheduleAdapter extends BaseAdapter {

	/**
	 * Indexed 0 to 6 from Sunday, matching Calendar.DAY_OF_WEEK minus 1.
	 */
	private static final String[] week_string = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
	
	private Context         context;
	private List<GroupScheduleEntity> alist;
	private ComInterface.OnBaseAdapterListener listener;
	
	private boolean         initialized = false;
	private String          format_url ;
	private int             aid;
	/**
	 * The caller's Date object is stored, not copied, and previous and next change it in place, so
	 * the caller's Date and getDate's result move with it.
	 */
	private Date            date;
	private long            requested; // the date of the running request
	private int             days;
	
	private static final int REQUEST_REFRESH_WHAT = 1024;
	
	public GroupScheduleAdapter(Context context) {
		super();
		this.context = context;
		this.alist = new ArrayList<GroupScheduleEntity>();
	}
	
	public void init(String url, int aid, Date date, int days, ComInterface.OnBaseAdapterListener listener) {
		this.format_url = url;
		this.aid    = aid;
		this.date   = date;
		this.days   = days;
		this.listener = listener;
		this.initialized = true;
		
		refresh();
	}
	
	public synchronized void free() {
		if(initialized) {
			httpRequest.free();
			if(alist != null)alist.clear();
			// Cleared so that a second free does nothing until init runs again.
			initialized = false;
		}
	}
	
	public synchronized void refresh() {
		// A call made while a GET runs is dropped; handler catches up later by comparing requested
		// with date.
		if(httpRequest.isRequesting())return ;
		requested = date.getTime();
		// format_url takes aid, the date as milliseconds since the epoch, and days, in that order.
		String url = String.format(format_url, aid, requested, days);		
		httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);
	}
	
	public synchronized void previous(int days) {
		// The 24L makes the product long. For 25 days, 25*24*60*60*1000 is 2,160,000,000 ms, which
		// would overflow int. A shift of 7 moves the date back by 604,800,000 ms.
		this.date.setTime(this.date.getTime()-days*24L*60*60*1000);
		refresh();
	}
	
	public synchronized void next(int days) {
		this.date.setTime(this.date.getTime()+days*24L*60*60*1000);
		refresh();
	}
	
	public Date getDate() {
		return date;
	}
	
	@SuppressLint("HandlerLeak")
	Handler  handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == REQUEST_REFRESH_WHAT) {
				// The old items are cleared first, so a failed request or an unparsable reply
				// leaves an empty list.
				alist.clear();
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					List<GroupScheduleEntity> returnlist = null;
					returnlist = _parse_data(httpRequest.getResponseText());					
					if(returnlist != null) {
						// The parsed list replaces alist rather than being copied into it.
						alist = returnlist;
					}
				}
				//refresh completed
				if(listener != null)listener.onProgressCompleted();	
				notifyDataSetChanged();//刷新后重绘
				httpRequest.free();
				// the date moved on while the request ran: ask for the shown date
				if(requested != date.getTime())refresh();
			}
		}		
	};
	//HTTP请求类
	private HttpRequestAsync httpRequest = new HttpRequestAsync();
	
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
	

	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions beyond the current list return null instead of failing in getItem.
		if(position >= getCount())return null;
		final GroupScheduleEntity entity = (GroupScheduleEntity) getItem(position);
		View view = convertView;
		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.activity_schedule_item, null);
		}
		
		Date schedule_date_begin = new Date(entity.begintime);
		// duration is in minutes. A 90-minute entry that begins at 09:00 ends 5,400,000 ms later
		// and shows as 09:00-10:30.
		Date schedule_date_end   = new Date(entity.begintime+entity.duration*60L*1000);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(schedule_date_begin);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
		// week_string index; the clamp keeps a 0 from going negative.
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if(day_of_week < 0)day_of_week = 0;
		
		SimpleDateFormat date_format_1 = new SimpleDateFormat("MM月dd日");
		SimpleDateFormat date_format_2 = new SimpleDateFormat("HH:mm");
		
		String show_date = String.format("%s(%s)，%s-%s",date_format_1.format(schedule_date_begin), week_string[day_of_week],
				                           date_format_2.format(schedule_date_begin), date_format_2.format(schedule_date_end));
		
		TextView t = (TextView)view.findViewById(R.id.activity_schedule_item_date);
		t.setText(show_date);
		
		t = (TextView)view.findViewById(R.id.activity_schedule_item_subject);
		t.setText(entity.subject);
		
		t = (TextView)view.findViewById(R.id.activity_schedule_item_teacher);
		t.setText(entity.teacher);
		
		t = (TextView)view.findViewById(R.id.activity_schedule_item_location);
		t.setText(entity.location);
		
		return view;
	}
	
	public List<GroupScheduleEntity> _parse_data(String datastr){
		// Returns null for no text, for errcode -1, or for any missing key or bad value; one bad
		// item drops the whole list.
		if((datastr == null) || (datastr.length() == 0)) {
			return null;
		}

		List<GroupScheduleEntity> list = null;
		try {
			list = new ArrayList<GroupScheduleEntity>();
			JSONObject jsonObjs = new JSONObject(datastr);
			if(jsonObjs.getInt("errcode") != -1) {
				JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
				for(int i=0;i<jsonArray.length();i++) {
					JSONObject jobject = jsonArray.getJSONObject(i);
					GroupScheduleEntity model = new GroupScheduleEntity();
					model.sid         = jobject.getInt("sid");
					model.duration    = jobject.getInt("duration");
					// Read as a long because getView uses it as epoch milliseconds in new Date.
					model.begintime   = jobject.getLong("begintime");					
					model.subject     = jobject.getString("subject");
					model.teacher     = jobject.getString("teacher");
					model.location    = jobject.getString("location");
					list.add(model);
				} 
			}else {
				list = null;
			}
		}
		catch (Exception e) {	
			e.printStackTrace();
			list = null;
		}		
		return list;
	}
}
