/*
 * Backs the group list: at init it loads a cached list from a file, fetches a fresh one over HTTP
 * when the cache is empty or on refresh, and renders the rows. The reply is handled on the
 * handler: parsed rows replace the list, the image cache is cleared, the view is notified and the
 * list is written back to the cache. The cache file is a 512-byte header holding a serialized
 * InformationHeader, followed by a JSON array of entities. init must run before refresh, since it
 * sets the URL format, path and uid.
 */
package com.alvilix.group;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.mlearning.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GroupAdapter extends BaseAdapter {
	
	/**
	 * Fills the type parameter of the list URL.
	 */
	private final int DEFAULT_LOAD_TYPE=2;
	private final int REQUEST_REFRESH_WHAT=1024;
	private String format_url;
	private String path;
	private final String FORMART_ACTIVITY_INFO="类型:%s  成员数:%d  课件数：%d";
	private List<GroupActivityEntity> alist;
	private boolean initialized;
	private int uid;
	private GroupActivity activity;
	private HttpRequestAsync httpRequest;
	private ImageLoader imageLoader;
	private InformationHeader header = new InformationHeader();
	public static final String filename="group.info";

	public GroupAdapter(GroupActivity activity) {
		initialized=false;
		httpRequest=new HttpRequestAsync();
		this.activity=activity;
		alist = new ArrayList<GroupActivityEntity>();
		imageLoader=new ImageLoader(activity,"/group");
	}
	
	public void init(String url,String path,int uid){
		format_url=url;
		this.path=path;
		this.uid=uid;
		String datastring=_load_local();
		// The cache holds the Gson array that _save_local writes, not the server's reply.
		List<GroupActivityEntity> return_list = null;
		try {
			return_list = new Gson().fromJson(datastring, new TypeToken<List<GroupActivityEntity>>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (return_list!=null) {
			for (int i = 0; i < return_list.size(); i++) {
				alist.add(return_list.get(i));	
			}
		}
		initialized=true;
		// An empty or unreadable cache triggers a network load right away; otherwise the cached
		// rows show until the user pulls to refresh.
		if( return_list == null || return_list.size() == 0 ) {
			refresh();
		}
	}
	
	public synchronized void free(){
		// There is nothing to release before init; GroupActivity drops its reference right after
		// calling this.
		if (initialized) {
			httpRequest.free();	
			if(alist!=null){
				alist.clear();
			}
		}
	}
	
	// 刷新
	public synchronized void refresh(){
		// A request already in flight makes this a no-op, so repeated pulls don't start duplicate
		// loads.
		if(!httpRequest.isRequesting()){
			String url = String.format(format_url,uid,DEFAULT_LOAD_TYPE);
			httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);
		}
	}
	
	public synchronized GroupActivityEntity findItem(int aid){
		for (int i = 0; i < alist.size(); i++) {
			GroupActivityEntity entity = alist.get(i);
			if (entity.aid==aid) {
				return new GroupActivityEntity(entity);
			}
		}
		return null;
	}
	
	// 更新绑定状态
	public synchronized void updateBindStatus(int aid,int isbind){
		for (int i = 0; i < alist.size(); i++) {
			GroupActivityEntity entity = alist.get(i);
			if (entity.aid==aid) {
				// Updates every row with that aid, not only the first; callers must call
				// notifyDataSetChanged to redraw.
				entity.isbind= isbind;
			}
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
		View view = null;
		
		if(position>=getCount()) {
			return null;
		}
		
		GroupActivityEntity entity = (GroupActivityEntity) getItem(position);
		if(convertView == null){
			view = LayoutInflater.from(activity).inflate(R.layout.group_item_layout, null);
		}else{
			view=convertView;
		}
		
		//设置内容
		view.setId(entity.aid);
		TextView name = (TextView) view.findViewById(R.id.group_name);
		name.setTextSize(16);
		name.setTextColor(Color.parseColor("#000000"));
		name.setText(entity.name);
		
		TextView txtactivityInfo=(TextView)view.findViewById(R.id.group_intro);
		// Type 3 is labelled as a training class and any other type as an activity project; the
		// badge text below follows the same split.
		txtactivityInfo.setText(String.format(FORMART_ACTIVITY_INFO,entity.type==3?"培训班":"活动项目",
				entity.stucount,entity.ccount));
		
		TextView textisbind=(TextView) view.findViewById(R.id.group_textview_isbind);
		textisbind.setVisibility(entity.isbind>0?View.VISIBLE:View.GONE);
		if(entity.isbind>0){
			textisbind.setText(entity.type==3?"已报到":"已加入");
		}
		
		if (entity.image==null||entity.image=="") {
			// The default path is written into the stored entity, so it also lands in the next
			// cache save.
			entity.image="/uploaded/activity/default.png";
		}
		ImageView img = (ImageView) view.findViewById(R.id.group_activity_image);
		String imgpath = "http://elearning.example"+entity.image;
		imageLoader.DisplayImage(imgpath, img);
		return view;
	}	
	
	//解析数据
	public List<GroupActivityEntity> _parse_data(String datastr){
		
		// Returns null for empty input, for an errcode of -1, or for any parse error such as a
		// missing key, since org.json's getters throw on absent keys; an items array with no
		// entries gives an empty list.
		if(datastr==null || datastr.length()==0){
			return null;
		}
		
		List<GroupActivityEntity> list =null;
		try {			
			list = new ArrayList<GroupActivityEntity>();	
			JSONObject jsonobjectall = new JSONObject(datastr);
			int errcode=jsonobjectall.getInt("errcode");
			if (errcode==-1) {	
				list=null;
			}
			else {
				JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jobject = jsonArray.getJSONObject(i);
					GroupActivityEntity model = new GroupActivityEntity();
					String _sImagestr =jobject.getString("image");
					model.aid = jobject.getInt("id");
					model.tid = jobject.getInt("tagid");
					model.name = jobject.getString("name");
					model.vcode = jobject.getString("vcode");
					model.isbind = jobject.getInt("isbind");
					model.description = jobject.getString("description");
					model.durl = jobject.getString("url");
					model.roomid = jobject.getInt("roomid");	
					model.type=jobject.getInt("type");
					if (_sImagestr==null||_sImagestr.length()==0) {
						model.image="/uploaded/activity/default.png";
					}
					else{
						model.image =_sImagestr;
					}
					model.stucount=jobject.getInt("stucount");
					model.ccount=jobject.getInt("ccount");
				    list.add(model);
				}
			}
		} catch (Exception e) {
			Log.i("GroupActivity", e.toString());
			list=null;
		}	
		
		return list;
	}
	
	public synchronized void replaceData(String datastr){
		List<GroupActivityEntity> returnlist=_parse_data(datastr);
		// A null or empty parse result keeps the current rows, so a failed or blank reply never
		// wipes the list.
		if ((returnlist!=null)&&(returnlist.size()>0)) {
			alist.clear();
			alist=returnlist;
		}		
	}
	
	private String _load_local(){	
		String resultstr=null;
		FileInputStream in = null;
		try {
			File file = new File(path,filename);
			in = new FileInputStream(file);
			// 字节数
			int length = in.available();
			// Anything shorter than the 512-byte header counts as no cache; available() is taken
			// as the whole file length.
			if(length < 512) {
				in.close();
				return null;
			}
			byte[] buffer = null;
			{
				byte[] bheader = new byte[512];
				in.read(bheader);
				header.load(bheader);
			}
			// The bytes after the header are the JSON array, decoded as UTF-8.
			buffer=new byte[length-512];
			in.read(buffer);
			resultstr = EncodingUtils.getString(buffer, "utf-8");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			resultstr=null;
			try { if (in != null) in.close(); } catch (Exception ignored) { }
		}
		return resultstr;
	}
	
	private void _save_local(){
		
		try {
			File file = new File(path,filename);
			FileOutputStream out = new FileOutputStream(file);
			{
				byte [] bheader = new byte[512];
				header.save(bheader);
				out.write(bheader);
			}
			Gson gson=new Gson();
			// Builds the array by hand: two entities give "[{...},{...}]", the same shape that
			// init reads back as a TypeToken list.
			String jsondate="[" ;
			for (int i=0;i<alist.size();i++) {
				jsondate+=gson.toJson(alist.get(i));
				if ((i+1)!=alist.size()) {
					jsondate+=",";
				}
			}
			jsondate+="]";
			byte[] data = jsondate.getBytes();

			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static class InformationHeader implements Serializable {
		private static final long serialVersionUID = 1L;
		public int flag = 0x12345678;
		public int version = 1;
		public String time = "";

		public void save(byte[] data) {
			try {
				ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				ObjectOutputStream objout = new ObjectOutputStream(byteout);
				objout.writeObject(this);
				byte bytes[] = byteout.toByteArray();
				// The serialized header must be shorter than data so the trailing 0 fits; a larger
				// one throws, and the exception is caught and printed.
				for(int i = 0; i < bytes.length; i++) {
					data[i] = bytes[i];
				}
				data[bytes.length] = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void load(byte[] data) {
			try {
				ByteArrayInputStream bytein = new ByteArrayInputStream(data);
				ObjectInputStream objin = new ObjectInputStream(bytein);
				// On any failure the fields keep their current values.
				InformationHeader ret = (InformationHeader) objin.readObject();
				this.flag = ret.flag;
				this.version = ret.version;
				this.time = ret.time;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 消息控制
	Handler handler = new Handler() {
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);			
			switch (msg.what) 
			{
			case REQUEST_REFRESH_WHAT:
				// Only a successful reply changes the data; the request is freed and the pull
				// indicator stopped after every reply.
				if(msg.arg1==HttpRequestAsync.REQUEST_SUCCEED) {
					replaceData(httpRequest.getResponseText());
					imageLoader.clearCache();
					notifyDataSetChanged();
					_save_local();
				}
				httpRequest.free();
				activity.stopRefreshStatus();
				break;
			default:
				break;
			}
		}
	};
}
