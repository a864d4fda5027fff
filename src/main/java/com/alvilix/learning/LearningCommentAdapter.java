/*
 * Backs a list view with comments fetched over HTTP, and also posts new comments and a favourite
 * request through the same request object. refresh, more, addComment and addLovely each refuse to
 * start while a request is in flight. Otherwise they start an asynchronous GET whose completion
 * reaches the handler tagged with a request code. The handler parses the reply, replaces or
 * extends the shared list, notifies the view, frees the request and reports completion to the
 * listener. init must run first, because every request method returns false until then.
 */
package com.alvilix.learning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.ComConvert;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearningCommentAdapter extends BaseAdapter{
	private String format_url;
	private String param_url;
	private List<LearningCommentEntity> clist;
	private Context context;
	/**
	 * These codes tell handleMessage which call the single shared httpRequest was serving when it
	 * completed.
	 */
	private final int REQUEST_WHAT_REFRESH=1024;
	private final int REQUEST_WHAT_MORE=1025;
	private final int REQUEST_WHAT_ADDCOMMENT=1026;
	private final int REQUEST_WHAT_ADDLOVELY=1027;
	/**
	 * Set only by init; until then free does nothing and every request method returns false.
	 */
	private boolean initialized=false;
	/**
	 * One request object serves every call, so the isRequesting checks allow only one request at a
	 * time.
	 */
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
					// A null result (empty body, nonzero errcode or parse failure) leaves the
					// current list untouched.
					List<LearningCommentEntity> return_list=_parse_data(httpRequest.getResponseText());
					if(return_list!=null){
						clist.clear();
						for(int i=0;i<return_list.size();i++){
							clist.add(return_list.get(i));
						}
						// The image cache is cleared only on a full refresh, not when a page is
						// appended.
						mImageLoader.clearCache();
						notifyDataSetChanged();
					}
				}
				// Freeing and reporting completion run whether the request succeeded or not, so
				// the listener is always told.
				httpRequest.free();
				if(listener!=null)listener.onProgressCompleted();
			}
			else if(msg.what==REQUEST_WHAT_MORE){
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED){
					List<LearningCommentEntity> return_list=_parse_data(httpRequest.getResponseText());
					if(return_list!=null){
						for(int i=0;i<return_list.size();i++){
							clist.add(return_list.get(i));
						}
						notifyDataSetChanged();
					}
				}
				httpRequest.free();
				if(listener!=null)listener.onProgressCompleted();
			}
			else if(msg.what==REQUEST_WHAT_ADDCOMMENT){
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED){
					// On success the listener is not told here, because refresh either starts a
					// request whose completion reports it or reports immediately when it cannot
					// start. The request is freed first so refresh can reuse it.
					if(_parse_errcode(httpRequest.getResponseText())){
						httpRequest.free();
						refresh();
						return;
					}
				}
				httpRequest.free();
				if(listener!=null)listener.onProgressCompleted();
			}
			else if(msg.what==REQUEST_WHAT_ADDLOVELY)
			{
				if(msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED){					
					Toast.makeText(context, "增加最爱成功！", Toast.LENGTH_SHORT).show();
				}else{		
					Toast.makeText(context, "增加最爱失败！", Toast.LENGTH_SHORT).show();
				}
				httpRequest.free();
				if(listener!=null)listener.onProgressCompleted();
			}
		}
	};
	public LearningCommentAdapter(Context context){
		this.context=context;
		clist=new ArrayList<LearningCommentEntity>();
		mImageLoader = new ImageLoader(context,"/learning");
	}
	
	
	/**
	 * param is appended to every request URL, including addComment and addLovely; the first load
	 * starts immediately.
	 */
	public void init(String url,String param ,ComInterface.OnBaseAdapterListener listener){
		format_url=url;
		param_url=param;
		this.listener=listener;
		initialized=true;
		refresh();	
	}
	
	public synchronized void free(){
		if(initialized){
			httpRequest.free();
			if(clist!=null){
				clist.clear();
			}
		}
	}
	
	/**
	 * Returns true only when a request was started; on false the listener is still told, so a
	 * progress indicator can stop.
	 */
	public synchronized boolean refresh(){
		if(initialized==false){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		if(httpRequest.isRequesting()){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		String url=format_url+param_url;
		httpRequest.openGet(url, 0, handler, REQUEST_WHAT_REFRESH);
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
		// Fewer than 10 items is taken to mean the last page is already loaded; nothing is
		// requested, yet true is returned.
		if(clist.size()<10){
			if(listener!=null)listener.onProgressCompleted();
			return true;
		}
		// Pages by cursor: the literal "before=-1" in the base URL is replaced by the last item's
		// tid, so a last tid of "57" gives "before=57". If the base URL lacks that text, the first
		// page is requested again.
		String url=format_url.replace("before=-1", "before="+clist.get(clist.size()-1).getTid())+param_url;
		httpRequest.openGet(url, 0, handler,REQUEST_WHAT_MORE);
		return true;
	}
	

	
	public synchronized boolean addComment(String comment){
		if(initialized==false){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		if(httpRequest.isRequesting()){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		// The comment text passes through ComConvert.TextEncodeContext before it goes into the
		// query, and param_url is appended to select the target.
		String format ="http://portal.example"
						+String.format("/mobile/fetchdata.ashx?cmd=addcomment&cmt=%s", ComConvert.TextEncodeContext(comment))
						+param_url;
		httpRequest.openGet(format, 0,handler,REQUEST_WHAT_ADDCOMMENT);
		return true;
	}
	
	public synchronized boolean addLovely(){
		if(initialized==false){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		if(httpRequest.isRequesting()){
			if(listener!=null)listener.onProgressCompleted();
			return false;
		}
		String format ="http://portal.example"
						+String.format("/mobile/fetchdata.ashx?cmd=addlove")
						+param_url;
		httpRequest.openGet(format, 0,handler,REQUEST_WHAT_ADDLOVELY);
		return true;
	}
	
	@Override
	public int getCount() {
		return clist.size();
	}

	@Override
	public Object getItem(int position) {
		return clist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception while binding a row is printed and null is returned for that row.
		try{
			LearningCommentEntity entity=(LearningCommentEntity) this.getItem(position);  
            View view = convertView; 
            if(view==null)
            {
    			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			view = inflater.inflate(R.layout.learning_comment_item_layout, null);
            }
			TextView u_name_txt = (TextView)view.findViewById(R.id.learn_comment_username);
			u_name_txt.setText(entity.getCname());
			TextView learn_comment_ctime_txt = (TextView)view.findViewById(R.id.learn_comment_ctime);
			learn_comment_ctime_txt.setText(entity.getCtime());
			TextView learn_comment_txt = (TextView)view.findViewById(R.id.learn_comment);
			learn_comment_txt.setText(entity.getPost());
			ImageView u_headimg_imgview = (ImageView)view.findViewById(R.id.learn_comment_userimg); 
			// The avatar URL is built from the poster's uid, which _parse_data reads from the
			// "uid" key.
			String u_headimg_url = String.format("http://portal.example/picture.axd?imageid=%s&type=1&m=1&d=s", entity.getPostuid());
			mImageLoader.DisplayImage(u_headimg_url, u_headimg_imgview);
			return view;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * Returns null for null or empty input, a nonzero errcode or any parse error. Every listed key
	 * is required, so one malformed item discards the whole batch.
	 */
	public List<LearningCommentEntity> _parse_data(String datastr){
		if(datastr==null||datastr==""){
			return null;
		}
		List<LearningCommentEntity> list=null;
		try{
			list=new ArrayList<LearningCommentEntity>();
			int errorcode=new JSONObject(datastr).getInt("errcode");
			if(errorcode!=0){
				return null;
			}		
			JSONArray jsonArray = new JSONObject(datastr).getJSONArray("items");
			for (int i=0;i<jsonArray.length();i++){
				LearningCommentEntity comment_model = new LearningCommentEntity();
				JSONObject jobject=jsonArray.getJSONObject(i);				
				//JSON数据解析
				comment_model.setTid(jobject.get("tid").toString());	
				comment_model.setSubject(jobject.get("subject").toString());
				comment_model.setPost(jobject.get("post").toString());	
				comment_model.setPostuid(jobject.get("uid").toString());
				comment_model.setCname(jobject.get("cname").toString());
				comment_model.setCtime(jobject.get("ctime").toString());
				comment_model.setTviews(jobject.get("tviews").toString());	
				comment_model.setTreplies(jobject.get("treplies").toString());
				comment_model.setIpaddr(jobject.get("ipaddr").toString());		
				comment_model.setEmotid(jobject.get("emotid").toString());
				list.add(comment_model);
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	/**
	 * True only when errcode is present and parses to 0; any exception yields false, and the
	 * handler then just reports completion.
	 */
	public boolean _parse_errcode(String datastr){
		try{
			boolean back=false;
			String errorcodestr=(String)new JSONObject(datastr).get("errcode");
			int errorcode=Integer.parseInt(errorcodestr);
			if(errorcode==0){
				back=true;
			}
			return back;
		}catch(Exception e){
			e.printStackTrace();			
			return false;
		}
	}
	

}
