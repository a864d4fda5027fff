/*
 * Lists the courses for one user and tag, loads them page by page, and keeps a copy in a local
 * cache file. init fills the list from that file when its header matches uid and tid, and goes to
 * the network only when no cached items are found. Each successful refresh or more merges the
 * results, dropping duplicate course ids, notifies the view and rewrites the cache. The cache file
 * is a 512-byte serialized InformationHeader followed by a JSON array. A click on a row opens
 * LearningDetailActivity with that course's fields.
 */
package com.alvilix.learning;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.ComConvert;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LearningCourseAdapter extends BaseAdapter{
	/**
	 * The cache file name, placed in the directory passed to init.
	 */
	public static final String filename="course.info";
	private String format_url;
	private List<LearningCourseEntity> clist;
	private Context context;
	private final int REQUEST_WHAT_REFRESH=1024;
	private final int REQUEST_WHAT_MORE=1025;
	private boolean initialized=false;
	private HttpRequestAsync httpRequest=new HttpRequestAsync();	
	private ComInterface.OnBaseAdapterListener listener;
	private ImageLoader mImageLoader;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==REQUEST_WHAT_REFRESH){
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED){
					// The list is cleared before parsing, so a successful request with an unusable
					// body leaves the list empty and saves an empty cache.
					clist.clear();
					List<LearningCourseEntity> return_list=_parse_data(httpRequest.getResponseText());
					if(return_list!=null){
						for(int i=0;i<return_list.size();i++){
							// Checks each new course against everything already listed, including
							// items added earlier from the same reply, so a cid appears only once.
							boolean isduplication=false;
							for(int j=0;j<clist.size();j++){
								if(return_list.get(i).cid.equals(clist.get(j).cid)){
									isduplication=true;
								}
							}
							if(!isduplication)
							clist.add(return_list.get(i));
						}
					}
					mImageLoader.clearCache();
					notifyDataSetChanged();
					_save_local();
				}
				httpRequest.free();
				if(listener!=null)listener.onProgressCompleted();
			}
			else if(msg.what==REQUEST_WHAT_MORE){
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED){
					List<LearningCourseEntity> return_list=_parse_data(httpRequest.getResponseText());
					if(return_list!=null){
						for(int i=0;i<return_list.size();i++){
							boolean isduplication=false;
							for(int j=0;j<clist.size();j++){
								if(return_list.get(i).cid.equals(clist.get(j).cid)){
									isduplication=true;
								}
							}
							if(!isduplication)
							clist.add(return_list.get(i));
						}
						notifyDataSetChanged();
						// The cache is rewritten only when the page parsed; a failed page leaves
						// the file as it was.
						_save_local();
					}
				}
				httpRequest.free();
				if(listener!=null)listener.onProgressCompleted();
			}
		}
	};
	public LearningCourseAdapter(Context context){
		this.context=context;
		clist=new ArrayList<LearningCourseEntity>();
		mImageLoader = new ImageLoader(context,"/learning");
	}
	
	/**
	 * uid and tid fill the URL format and are stamped into the cache header, tying the cache to
	 * one user and tag.
	 */
	private int uid;
	private int tid;
	private String path;
	
	/**
	 * url must be a format string taking, in order, uid, tid, a string, a page number and a page
	 * size. The cache is read on the calling thread.
	 */
	public void init(String url,String path,int uid,int tid,ComInterface.OnBaseAdapterListener listener){
		format_url=url;
		this.path=path;
		this.uid=uid;
		this.tid=tid;
		this.listener=listener;
		//如果有缓存发送给adapter
		String datastring=_load_local();
		clist.clear();
		// The cache holds the Gson array that _save_local writes, not the server's reply.
		List<LearningCourseEntity> return_list=null;
		try{
			// A null string (no usable cache) gives null, and a parse failure is caught, so both
			// lead to a network refresh.
			return_list=new Gson().fromJson(datastring, new TypeToken<List<LearningCourseEntity>>(){}.getType());
		}catch(Exception e){
			e.printStackTrace();
		}
		if(return_list!=null){
			for(int i=0;i<return_list.size();i++){
				clist.add(return_list.get(i));
			}
		}
		// Set before refresh is called, because refresh refuses to run while initialized is false.
		initialized=true;
		//如果没有缓存直接从Http请求数据
		if(return_list==null||return_list.size()==0){
			refresh(tid);
		}
	}
	
	public synchronized void free(){
		if(initialized){
			httpRequest.free();
			if(clist!=null){
				clist.clear();
			}
		}
	}
	
	public synchronized boolean refresh(int tid){
		if(initialized==false){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		if(httpRequest.isRequesting()){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		// tid is stored so that more() and the next saved header use the new tag; refresh always
		// asks for page 1 with 10 items.
		this.tid=tid;
		String temp =String.format(format_url, uid, tid, "", 1, 10);
		httpRequest.openGet(temp, 0,handler,REQUEST_WHAT_REFRESH);
		return true;
	}
	
	public synchronized boolean more(){
		if(initialized==false){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		if(httpRequest.isRequesting()){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		// Fewer than 10 items means the first page was not full, so there is nothing more to
		// fetch; true is returned without a request.
		if(clist.size()<10){
			if(listener!=null)listener.onProgressCompleted();
			return true;
		}
		// The next page number comes from the count. With 20 items, 20/10+1 gives page 3. With 25
		// items it also gives page 3, whose first five courses are already listed and are dropped
		// by the cid check.
		int i=clist.size()/10+1;
		String temp =String.format(format_url, uid, tid, "", i, 10);
		httpRequest.openGet(temp, 0,handler,REQUEST_WHAT_MORE);
		return true;
	}
	
	@Override
	public synchronized int getCount() {
		return clist.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return clist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LearningCourseEntity entity=(LearningCourseEntity) this.getItem(position);  
        View v = convertView; 
        if(v==null)
        {
			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(R.layout.learning_item_layout, null);
        }
        
        //Course name
        TextView courseName = (TextView)v.findViewById(R.id.learning_item_title);
        courseName.setText(entity.name);
        
        //Course descripton
        TextView courseDesc = (TextView)v.findViewById(R.id.learning_item_desc);
        courseDesc.setText(entity.desc);
        
        //Course comment
        TextView commentTxt = (TextView)v.findViewById(R.id.learning_item_commentcount);
        commentTxt.setText(Integer.toString(entity.cmtcount));
        
        //Course type
        TextView courseType = (TextView)v.findViewById(R.id.learning_item_type);
        courseType.setText(ComConvert.ShowNameMediaType(entity.type));
        
        //Course label
        TextView courseLabel = (TextView)v.findViewById(R.id.learning_item_label);
        courseLabel.setText(" "+entity.label+" ");
        
        //Course time
        TextView courseTime = (TextView)v.findViewById(R.id.learning_item_publictime);
        // created is passed as a number to ComConvert.ShowTimeCompareCurrent for display relative
        // to the current time.
        courseTime.setText(ComConvert.ShowTimeCompareCurrent(entity.created));
        
        //Course Image
        String imgpath="http://portal.example"+entity.imgurl+"&d=l";
		ImageView courseimg=(ImageView)v.findViewById(R.id.learning_item_image);
		// The placeholder shows until the loader delivers the image, and the tag records which URL
		// this possibly recycled view now expects.
		courseimg.setImageResource(R.drawable.default_photo);
		courseimg.setTag(imgpath);
		mImageLoader.DisplayImage(imgpath, courseimg);
		// The view id is reset to the current position on every bind, so the click handler looks
		// up the course this recycled view now shows.
		v.setId(position);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int position=v.getId();
				LearningCourseEntity entity=(LearningCourseEntity) getItem(position);
				Intent intent = new Intent(context,LearningDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", entity.name);
				// teacher is always the same fixed text and ranger is always empty; the other
				// extras come from the course.
				bundle.putString("teacher", "未知");
				bundle.putString("description", entity.desc);
				bundle.putInt("duration", entity.duration);
				bundle.putString("ranger", "");
				bundle.putInt("playcount", entity.dcount);
				bundle.putInt("commentcount", entity.cmtcount);
				bundle.putInt("lovecount", entity.lovecount);
				bundle.putString("type", entity.type);
				bundle.putString("path", entity.path);
				bundle.putString("imgurl", imgpath);
				bundle.putString("courseid", entity.cid);
				bundle.putString("label", entity.label);
				intent.putExtras(bundle);			
				context.startActivity(intent);	
			}			
		});
		return v;	
	}
	
	/**
	 * Returns null for null or empty input, errcode -1 or any parse error; other errcode values
	 * still parse the items. Every key is required, so one missing field discards the whole batch.
	 */
	public List<LearningCourseEntity> _parse_data(String datastr){
		if(datastr==null||datastr==""){
			return null;
		}
		List<LearningCourseEntity> list=null;
		try{
			list=new ArrayList<LearningCourseEntity>();
			int errorcode=new JSONObject(datastr).getInt("errcode");
			if(errorcode==-1){
				return null;
			}		
			JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
			for (int i=0;i<jsonArray.length();i++){
				JSONObject jobject=jsonArray.getJSONObject(i);
				LearningCourseEntity subject = new LearningCourseEntity();
				subject.cid=jobject.getString("courseid");
				subject.name=jobject.getString("name");
				subject.desc=jobject.getString("description");
				subject.type=jobject.getString("type");
				subject.imgurl=jobject.getString("imgurl");
				subject.path=jobject.getString("path");
				// Server keys map onto differently named fields: courseid to cid, aname to label,
				// tagid to tid.
				subject.label=jobject.getString("aname");
				subject.dcount=jobject.getInt("dcount");
				subject.cmtcount=jobject.getInt("cmtcount");
				subject.lovecount=jobject.getInt("lovecount");
				subject.duration=jobject.getInt("duration");
				subject.tid=jobject.getInt("tagid");
				subject.created=jobject.getInt("created");
				list.add(subject);
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	/**
	 * The header of the cache file, written with Java serialization into a fixed 512-byte block;
	 * _load_local compares its uid and tid with the current ones.
	 */
	public static class InformationHeader implements Serializable{
		private static final long serialVersionUID = 1L;
		public int flag=0x12345678;
		public int version=1;
		public int uid=0;
		public int tid=0;
		public String time="";
		public InformationHeader(){
		}
		
		/**
		 * Copies the serialized bytes into the caller's buffer and writes a 0 just after them; an
		 * exception is printed and the buffer may be left partly filled.
		 */
		public void save(byte[] arraybyte){
			try {
				//1. 实例化一个ByteArrayOutputStream对像，用来装载序列化后的字节。
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //2. 然后将得到的字节数据装载到ObjectOutputStream
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                //3. writeObject 方法负责写入特定类的对象的状态，以便相应的 readObject 方法可以还原它
                oos.writeObject(this);
                //4. 复制序列化数据到目标数组
                byte[] bValues = bos.toByteArray();  
                for(int i=0;i<bValues.length;i++){
                	arraybyte[i]=bValues[i];        
                }
				arraybyte[bValues.length] = 0;				
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		/**
		 * Reads a header from the buffer and copies its fields onto this object; on any failure
		 * the fields keep their previous values.
		 */
		public void load(byte[] arraybyte){
			try {
				//1. 实例化一个ByteArrayInputStream以提供一个可用作源的字节数组
                ByteArrayInputStream bis = new ByteArrayInputStream(arraybyte);
                //2. 然后将得到的字节数据装载到ObjectInputStream
                ObjectInputStream ois = new ObjectInputStream(bis){
                	@Override
                	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                		// Only InformationHeader may be read from the stream; any other class name
                		// ends the read with InvalidClassException, which load catches.
                		if(!InformationHeader.class.getName().equals(desc.getName())){
                			throw new InvalidClassException("Unexpected serialized class", desc.getName());
                		}
                		return super.resolveClass(desc);
                	}
                };
                //3. 读取对象
                InformationHeader info_new=(InformationHeader) ois.readObject();
                flag=info_new.flag;
                version=info_new.version;
                uid=info_new.uid;
                tid=info_new.tid;
                time=info_new.time;
			    
			} catch (Exception e) {
				e.printStackTrace();
				return;			
			}		
		}
	}	
	
	/**
	 * Returns the JSON text after the header, or null when the file is missing, shorter than 512
	 * bytes, or stamped with a different uid or tid. available() is taken as the file length.
	 */
	private String _load_local(){		
		FileInputStream inputStream = null;
		try {
			File sdcardDir = new File(path, filename);
			inputStream = new FileInputStream(sdcardDir);
			int alength=inputStream.available();
			// the file starts with a 512-byte serialized header
			if(alength<512){
				inputStream.close();
				return null;
			}
			byte[] arraybyte = new byte[512];
			inputStream.read(arraybyte);
			header.load(arraybyte);
			if (uid!=header.uid||tid!=header.tid){
				inputStream.close();
				return null;
			}
			byte[] buffer = new byte[alength-512];
			inputStream.read(buffer);
            // The body after the header is decoded as UTF-8 and then parsed by init with Gson.
            String data_string = EncodingUtils.getString(buffer, "utf-8");
            inputStream.close();
            return data_string;	
		} catch (Exception e) {
			e.printStackTrace();
			try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) { }
		}
		return null;
	}
	
	/**
	 * One header instance is reused by both _load_local and _save_local.
	 */
	private InformationHeader header=new InformationHeader();
	
	/**
	 * Rewrites the whole file on each call. The JSON array is built by joining Gson's output for
	 * each item, so two items give "[{...},{...}]" and none give "[]", which makes the next init
	 * fetch again.
	 */
	private void _save_local(){
		try{
			File sdcardDir = new File(path, filename);
			FileOutputStream outputStream = new FileOutputStream(sdcardDir);
			byte[] byte_header=new byte[512];
			// The current uid and tid are stamped into the header so that _load_local accepts this
			// file only for the same user and tag.
			header.uid=uid;
			header.tid=tid;
			header.save(byte_header);
			outputStream.write(byte_header);
			Gson gson = new Gson();
			String jsonstr = "[";
			for(int i=0;i<clist.size();i++){
				LearningCourseEntity item = clist.get(i);
				jsonstr+=gson.toJson(item);
				if(i+1!=clist.size()){
					jsonstr+=",";
				}
			}
			jsonstr+="]";
			outputStream.write(jsonstr.getBytes());
			outputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	

}
