/*
 * Downloads the list of learning activities, each with a two-level tag tree, and shows each one as
 * a list row with a name and an image. init stores the URL template, cache directory, user id and
 * listener, then starts refresh. refresh issues one GET at a time, and the handler parses the
 * reply with _parse_data, replaces the list, clears the image cache, saves the list and reports
 * completion. The local file holds a 512-byte serialized InformationHeader followed by text.
 * Several list methods are synchronized, while the handler runs on the thread that created the
 * adapter.
 */
package com.alvilix.learning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.ComInterface;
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

public class LearningActivityAdapter extends BaseAdapter implements SpinnerAdapter
{
	/**
	 * Message code that ties HttpRequestAsync replies to the handler below.
	 */
	private final int REQUEST_REFRESH_WHAT = 1024;
	/**
	 * Set by init; free does nothing before it.
	 */
	private boolean initialized = false;
	
	public static final String filename = "activity.info";

	private HttpRequestAsync httpRequest = new HttpRequestAsync();
	private Context context;
	private List<LearningActivityEntity> alist;
	/**
	 * Header written as the first 512 bytes of the local file and read back from it.
	 */
	private InformationHeader header = new InformationHeader();
	
	private String format_url;
	private String path;
	private int uid;
	
	private ImageLoader mImageLoader;
	private ComInterface.OnBaseAdapterListener listener;
	
	public LearningActivityAdapter(Context context)
	{
		this.context = context;
		alist = new ArrayList<LearningActivityEntity>();

		mImageLoader = new ImageLoader(context, "/learning");
	}
	
	/**
	 * format_url must hold one %d for the user id, which refresh fills in.
	 */
	public void init(String url, String path, int uid, ComInterface.OnBaseAdapterListener listener)
	{
		format_url = url;
		this.path = path;
		this.uid = uid;
		this.listener = listener;

		// datastring is null, so _parse_data returns null and init always ends by calling refresh
		// on an empty list.
		String datastring = null;
		List<LearningActivityEntity> return_list = _parse_data(datastring);
		if (return_list != null)
		{
			for (int i = 0; i < return_list.size(); i++)
			{
				alist.add(return_list.get(i));
			}
		}
		
		initialized = true;
		
		if (return_list == null || return_list.size() == 0)
		{
			refresh();
		}
	}
	
	/**
	 * Calls httpRequest.free and empties the list; LearningActivity drops the adapter right after.
	 */
	public synchronized void free()
	{
		if (initialized)
		{
			httpRequest.free();
			if (alist != null)
			{
				alist.clear();
			}
		}
	}
	
	public synchronized void refresh()
	{
		// Only one request runs at a time: a call made during a download reports completion at
		// once instead of starting another, so the caller's spinners stop.
		if (httpRequest.isRequesting())
		{
			if (listener != null) listener.onProgressCompleted();
		} else
	    {
	        String url = String.format(format_url, uid);
	        
	        httpRequest.openGet(url, 0, handler, REQUEST_REFRESH_WHAT);
	    }
	}
    
	public synchronized LearningActivityEntity getActivity(int position)
	{
		// Positions at or past the end give null, and callers check getCount first; a negative
		// position reaches alist.get and throws.
		if (position >= alist.size()) 
		{
            return null;
        }

        return alist.get(position);
	}
	
	/**
	 * Created on the thread that builds the adapter, so replies are handled on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            if (msg.what == REQUEST_REFRESH_WHAT) 
            {
                if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED)
                {
    	        	// A failed parse returns null and keeps the old list; a successful one
    	        	// replaces it, drops cached images and saves the new list.
    	        	List<LearningActivityEntity> return_list = _parse_data(httpRequest.getResponseText());
    	        	if (return_list != null)
    	        	{
    	        		alist.clear();
    		            for (int i = 0; i < return_list.size(); i++)
    					{
    		            	alist.add(return_list.get(i));
    					}
    		            
						mImageLoader.clearCache();
    		            
    		            notifyDataSetChanged();
    		            
    		            _save_local();
    	        	}
                }
                
                // Runs on success and failure alike, so the request is released and the listener
                // always hears back.
                httpRequest.free();
                
                if (listener != null) listener.onProgressCompleted();
            }
        }
    };

	@Override
	public int getCount()
	{
		return alist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return alist.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LearningActivityEntity entity = (LearningActivityEntity)getItem(position);
		
		View v;
		if (convertView == null)
		{
			v = LayoutInflater.from(context).inflate(R.layout.activity_item_layout, null);
		} else
		{
			v = convertView;
		}
		
		v.setTag("Activity");
		// The row id is the position; LearningActivity's click listener reads it back as the
		// activity index.
		v.setId(position);
		
		TextView text = (TextView) v.findViewById(R.id.activity_name);
		text.setTextSize(16);
		text.setTextColor(Color.parseColor("#000000"));
		text.setText(entity.aname);

		ImageView img = (ImageView) v.findViewById(R.id.activity_image);
		// aimage is a server-relative path; an empty or missing one uses the default image.
		String imgpath = "http://learning.example" + entity.aimage;
		if (entity.aimage == null || entity.aimage.isEmpty())
			imgpath = "http://learning.example/uploaded/activity/default.png";
		mImageLoader.DisplayImage(imgpath, img);
		
		return v;
	}
	
	/**
	 * Returns null for null input, for errcode -1 or for any JSON error such as a missing key;
	 * otherwise it returns one entity per entry of items. Each activity's tags start with an
	 * all-categories tag sharing the activity's tid, whose only child is an all tag with the same
	 * tid. Each real tag's children start with an all-<name> entry sharing that tag's tid.
	 * Activity tid 3 with tag 7 Math and child 8 gives tagitems [3 → [3], Math 7 → [全部Math 7, 8]].
	 */
	public List<LearningActivityEntity> _parse_data(String datastr)
	{
		List<LearningActivityEntity> list = null;
		
		if (datastr == null || datastr == "") return list;
		
		try
		{
			list = new ArrayList<LearningActivityEntity>();
			
			// 1.确定返回值
			JSONObject jObject = new JSONObject(datastr);
			int errcode = jObject.getInt("errcode");
			if (errcode == -1) return null;
			
			// 获取json数组
			JSONObject jsonObject = new JSONObject(datastr);
			JSONArray jsonArray = jsonObject.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jobject = jsonArray.getJSONObject(i);
				LearningActivityEntity menu = new LearningActivityEntity();
				
				menu.aid = jobject.getInt("aid");
				menu.aname = jobject.getString("aname");
				menu.aimage = jobject.getString("aimage");
				menu.tid = jobject.getInt("tid");
				
				JSONArray jsonTagArray = jobject.getJSONArray("tagitems");
				List<LearningTagEntity> tag_return_list = new ArrayList<LearningTagEntity>();
				
				LearningTagEntity tag1AllType = new LearningTagEntity();
				LearningTagEntity tag2AllType = new LearningTagEntity();
				tag1AllType.tid = menu.tid;
				tag1AllType.name = "所有分类";
				tag2AllType.tid = menu.tid;
				tag2AllType.name = "全部分类";
				tag1AllType.chlidList = new ArrayList<LearningTagEntity>();
				tag1AllType.chlidList.add(tag2AllType);
				tag_return_list.add(tag1AllType);
				
				for (int j = 0; j < jsonTagArray.length(); j++)
				{
					LearningTagEntity learningTagEntity = new LearningTagEntity();
					
					JSONObject jsontagobject = jsonTagArray.getJSONObject(j);
					
					learningTagEntity.tid = jsontagobject.getInt("tid");
					learningTagEntity.name = jsontagobject.getString("tname");
					
					JSONArray jsonChlidTagArray = jsontagobject.getJSONArray("tagitems");
					List<LearningTagEntity> chlidtag_return_list = new ArrayList<LearningTagEntity>();
					
					LearningTagEntity tagMenuEntity2 = new LearningTagEntity();
					tagMenuEntity2.tid = learningTagEntity.tid;
					tagMenuEntity2.name = "全部" + learningTagEntity.name;
					chlidtag_return_list.add(tagMenuEntity2);
					
					for (int k = 0; k < jsonChlidTagArray.length(); k++)
					{
						LearningTagEntity chlidtagMenuEntity = new LearningTagEntity();
						
						JSONObject jsonchlidtagobject = jsonChlidTagArray.getJSONObject(k);
						
						chlidtagMenuEntity.tid = jsonchlidtagobject.getInt("tid");
						chlidtagMenuEntity.name = jsonchlidtagobject.getString("tname");
						
						chlidtag_return_list.add(chlidtagMenuEntity);
					}
					
					learningTagEntity.chlidList = chlidtag_return_list;
					
					tag_return_list.add(learningTagEntity);
				}
				
				menu.tagitems = tag_return_list;
				
				list.add(menu);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}

	/**
	 * Treats available() as the file size. Under 512 bytes gives null; otherwise the first 512
	 * bytes fill header and the rest is decoded as UTF-8. Any error returns null after closing the
	 * stream.
	 */
	private String _load_local()
	{
		String result = null;
		FileInputStream fin = null;
		
		try
		{
			File file = new File(path, filename);
			fin = new FileInputStream(file);

			int length = fin.available();
			if (length < 512)
			{
				result = null;
			} else
			{
				byte[] bytes_header = new byte[512];
				fin.read(bytes_header);
				header.load(bytes_header);
				
				byte[] buffer = new byte[length - 512];
				fin.read(buffer);

				result = EncodingUtils.getString(buffer, "utf-8");
			}
			fin.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			try { if (fin != null) fin.close(); } catch (Exception ignored) { }
		}

		return result;
	}

	/**
	 * Overwrites the file with the header block followed by a JSON array of each entity's Gson
	 * form, e.g. two entities give [{...},{...}]. Errors are printed and the write is abandoned.
	 */
	private void _save_local()
	{
		try
		{
			File file = new File(path, filename);
			FileOutputStream fout = new FileOutputStream(file);

			// 1.写入头信息
			byte[] byte_header = new byte[512];
			header.save(byte_header);

			fout.write(byte_header);
			
			// 生成json格式
			Gson gson = new Gson();
			String jsonstr = "[";
			for (int i = 0; i < alist.size(); i++)
			{
				jsonstr += gson.toJson(alist.get(i));
				if (i + 1 != alist.size()) jsonstr += ",";
			}
			jsonstr += "]";
			
			fout.write(jsonstr.getBytes());
			
			fout.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Java-serialized into the fixed 512-byte block at the start of the local file.
	 */
	public static class InformationHeader implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int flag = 0x12345678;
		public int version = 1; // 版本号
		// 本次更新时间
		public String time = "";
		
		/**
		 * stream must be longer than the serialized form, since a zero byte follows it; if it is
		 * not, the copy throws, the exception is printed, and stream keeps what was already
		 * copied.
		 */
		public void save(byte[] stream)
		{
			try
			{
				ByteArrayOutputStream byte_output = new ByteArrayOutputStream();
				ObjectOutputStream object_output = new ObjectOutputStream(byte_output);
				object_output.writeObject(this);

				byte[] bytes = byte_output.toByteArray();
				for (int i = 0; i < bytes.length; i++)
				{
					stream[i] = bytes[i];
				}

				stream[bytes.length] = 0;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Copies the fields of the deserialized header; on any error they keep their previous
		 * values.
		 */
		public void load(byte[] stream)
		{
			try
			{
				ByteArrayInputStream byte_input = new ByteArrayInputStream(stream);
				ObjectInputStream object_input = new ObjectInputStream(byte_input);

				InformationHeader info_new = (InformationHeader) object_input
						.readObject();

				this.flag = info_new.flag;
				this.version = info_new.version;
				this.time = info_new.time;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
