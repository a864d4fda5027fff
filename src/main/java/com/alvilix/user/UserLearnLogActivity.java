/*
 * Shows the local learning log as a list. onCreate loads the newest records, up to 20, through
 * UserLearnLogDAO and, when any exist, attaches an adapter. Each row shows the course name, its
 * type, the duration, the start time, and the time elapsed between start and end. Two public
 * helpers stand apart from the screen: one checks a reply's errcode and one turns an "items" JSON
 * array into entities.
 */
package com.alvilix.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学习记录列表
 * */
public class UserLearnLogActivity extends Activity implements View.OnClickListener {

	private List<UserLearnLogEntity> list_learnlog=new ArrayList<UserLearnLogEntity>();//用户日志实体
	/**
	 * Created with this activity as its context while the instance is constructed, before onCreate
	 * runs.
	 */
	private UserLearnLogDAO dao = new UserLearnLogDAO(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_learning_log_layout);
		((ImageButton)findViewById(R.id.user_learn_log_back_imgbtn)).setOnClickListener(this);
		// A status of 0 means every status. The result is null after a cursor error, and when it
		// is null or empty no adapter is attached, so the list stays blank.
		list_learnlog=dao.query_learnlog(0);//全部日志
		if(list_learnlog!=null&&list_learnlog.size()>0){
			UserLearnLogAdapter adapter=new UserLearnLogAdapter(this,list_learnlog);//获取绑定adapter
			((ListView)(findViewById(R.id.list_learnlog))).setAdapter(adapter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_learn_log_back_imgbtn:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 判断返回结果
	 * @return boolean true:成功,false:失败!
	 * @param datastr 数据返回信息
	 * */
	public boolean josin_returncode(String datastr){
		boolean flag=false;
		try{
			JSONObject jsonobject = new JSONObject(datastr);
			// errcode must be a JSON string holding an integer. {"errcode":"0"} gives true and
			// {"errcode":"3"} gives false. A numeric 0, a missing key or malformed JSON throws, is
			// caught, and gives false.
			String errorcodestr= (String)jsonobject.get("errcode");
			int errorcode=Integer.parseInt(errorcodestr);
			if(errorcode==0)
				flag=true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 学习日志JSON数据解析
	 * @return List<UserLearnLogEntity> 使用LIST存储日志数据,出错返回null
	 * @param datastr 数据返回信息
	 * */
	public List<UserLearnLogEntity> parse_string(String datastr){
		List<UserLearnLogEntity> return_list;
		// Null or empty input yields null.
		if(datastr==""||datastr==null)return_list=null;
		else{
			try{
				return_list= new ArrayList<UserLearnLogEntity>();//初始化
				JSONObject jsonobject = new JSONObject(datastr);//创建json对象
				JSONArray jsonArray = jsonobject.getJSONArray("items");//成功生成节点数组
				UserLearnLogEntity entity;
				JSONObject  _jsonObject;
				SimpleDateFormat   sDateFormat=new   SimpleDateFormat("yyyy-mm-dd HH:mm:ss"); 
				for (int i = 0; i < jsonArray.length(); i++) {
					entity= new UserLearnLogEntity();
					_jsonObject=jsonArray.getJSONObject(i);
					// Each value is read through toString, so strings and numbers are both
					// accepted. The int fields then go through parseInt: "12" works, but "12.5"
					// throws, and one bad item makes the whole call return null.
					entity.courseid=_jsonObject.get("courseid").toString();
					entity.stuid=_jsonObject.get("stuid").toString();
					entity.cname=_jsonObject.get("cname").toString();
					entity.duration=Integer.parseInt(_jsonObject.get("duration").toString());
					entity.btime=_jsonObject.get("btime").toString();
					entity.etime=_jsonObject.get("etime").toString();
					entity.status=Integer.parseInt(_jsonObject.get("status").toString());
					entity.ctype=Integer.parseInt(_jsonObject.get("ctype").toString());
					entity.style=Integer.parseInt(_jsonObject.get("style").toString());
					return_list.add(entity);//加入到集合
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return_list=null;
			}
		}
		return return_list;
	}
	
	
	public class UserLearnLogAdapter extends BaseAdapter{

		private List<UserLearnLogEntity> list_learnlog;
		private Context context;
		
		public UserLearnLogAdapter(Context context,List<UserLearnLogEntity> list_learnlog){
			this.list_learnlog=list_learnlog;
			this.context=context;
		}
		
		@Override
		public int getCount() {
			return list_learnlog.size();
		}

		@Override
		public Object getItem(int position) {
			return list_learnlog.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			// btime and etime must match yyyy-MM-dd HH:mm:ss. If either fails to parse, or any
			// field is null, the row keeps the texts set so far.
			try{
				// A new row view is inflated on every call, and convertView is not reused.
				view=LayoutInflater.from(context).inflate(R.layout.user_learning_log_item_layout, null);
				SimpleDateFormat  sDateFormat=new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
				Date btime=sDateFormat.parse(list_learnlog.get(position).btime);//时间格式转换
				Date etime=sDateFormat.parse(list_learnlog.get(position).etime);
				//两个时间之间的差距
				long _position = etime.getTime()-btime.getTime();//经过多少毫秒
				// Elapsed time is split into whole minutes and leftover seconds. For example,
				// btime 10:00:00 and etime 10:02:05 give 125000 ms, which is 2 minutes and 5
				// seconds, shown as "2分5秒".
				int _postion_minute= ((int)_position/60000);//经过多少分钟
				int _postion_second= ((int)(_position%60000))/1000;//经过多少秒
				((TextView)view.findViewById(R.id.user_learn_log_cname)).setText(list_learnlog.get(position).cname);
				((TextView)view.findViewById(R.id.user_learn_log_ctype)).setText((list_learnlog.get(position).ctype==1)?"mp4":"CSF");
				((TextView)view.findViewById(R.id.user_learn_log_duration)).setText(String.valueOf(list_learnlog.get(position).duration));
				((TextView)view.findViewById(R.id.user_learn_log_btime)).setText(list_learnlog.get(position).btime.toString());
				((TextView)view.findViewById(R.id.user_learn_log_position)).setText(String.valueOf(_postion_minute)+"分"+String.valueOf(_postion_second)+"秒");//时间差计算
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return view;
		}
		
		
	}
	
}
