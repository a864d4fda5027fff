/*
 * Shows the logged-in student's favourite courses. onCreate sends an HTTP GET carrying the stored
 * student id, and the handler receives the completion message, checks the response's errcode,
 * parses its items into course entities and binds them to the list through the inner adapter, or
 * else shows the no-favourites text. Each row's play button opens PlayerActivity for that course.
 * The handler reads the body back from the same request field that started the fetch, so that
 * field must stay the one instance used for this call.
 */
package com.alvilix.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.common.HttpRequestAsync;
import com.alvilix.learning.LearningCourseEntity;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLovelyActivity  extends Activity implements OnClickListener{

	/**
	 * Passed to openGet as the message code, so handleMessage can tell the favourites reply apart
	 * from any other message.
	 */
	private final static int HANDLE_WHAT_FETCHLOVELY = 110;

	//收藏列表mList数据
    private List<LearningCourseEntity>		learn_list;

    
    //request正在使用，其他request需另外生成。
    private HttpRequestAsync request = new HttpRequestAsync();
    /**
     * 自定义handle类，处理http返回数据。
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
    	public void handleMessage(Message msg)    {
    		super.handleMessage(msg);
            switch (msg.what){
                case HANDLE_WHAT_FETCHLOVELY:
                	switch(msg.arg1){
                		case HttpRequestAsync.REQUEST_SUCCEED://成功数据返回
		     			    	// Only a successful request is handled; any other arg1 value
		     			    	// leaves the screen unchanged, with neither list nor empty text
		     			    	// shown.
		     			    	if(josin_returncode(request.getResponseText())){
		     			    		learn_list = parse_string(request.getResponseText());
			     			        // A null list (bad JSON or a missing field) and an empty items
			     			        // array are both treated as having no favourites.
			     			        if(learn_list!=null && learn_list.size() >0){
			     			    	    UserLovelyLogAdapte adapter = new UserLovelyLogAdapte();
			     			    	    adapter.init_LearnDetailAdapter(UserLovelyActivity.this, learn_list);
			     			    	    ((ListView)findViewById(R.id.lovely_listview)).setAdapter(adapter);
				     			        break;
				     			    }else{
				     			    	((TextView)findViewById(R.id.user_nolovely)).setVisibility(View.VISIBLE);
				     			    	break;
				     			    }
		     			    	}
		     			    	else
		     			    	{
		     			    		((TextView)findViewById(R.id.user_nolovely)).setVisibility(View.VISIBLE);
		     			    	}
                			break;
                	}
                	break;
            }
    	}
	};
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_lovely_layout);
    	((ImageButton)findViewById(R.id.user_lovelylog_back_imgbtn)).setOnClickListener(this);
    	// With no saved id the default is an empty string, so the request still goes out with an
    	// empty stuid parameter.
    	String stuid = getSharedPreferences("login", MODE_PRIVATE).getString("login_stuid", "");
    	String url = String.format("http://learning.example/mobile/fetchdata.ashx?cmd=fetchlovely&stuid=%s",stuid);
    	// Completion is delivered asynchronously to handler with what set to
    	// HANDLE_WHAT_FETCHLOVELY.
    	request.openGet(url, 0, handler, HANDLE_WHAT_FETCHLOVELY);
    }
    
   @Override
	protected void onStop() {
		super.onStop();
	}
    
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		    case R.id.user_lovelylog_back_imgbtn:
		    	finish();
		    	break;
		    default:
		    	break;
		}
	}
	
	/**
	 * 解析返回json串中的errcode，为0时返回true
	 */
	public boolean josin_returncode(String datastr)    {
			boolean back = false;
			try    {
				JSONObject  jsonobject = new JSONObject(datastr);
				// Expects errcode as a JSON string holding an integer: {"errcode":"0"} gives true
				// and "3" gives false, while a missing key, a non-string value or non-numeric text
				// throws and leaves back false.
				String errorcodestr = (String)jsonobject.get("errcode");
				int errorcode = Integer.parseInt(errorcodestr);
				if(errorcode==0)
				{
					back = true;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			return back;
		}	
	/**
	 * 把底层取出的json串拆成entity 并保存在list集合List中
	 */
	public  List<LearningCourseEntity> parse_string(String datastr)    {
		    List<LearningCourseEntity> learn_entity_list = null;
			// Returns null rather than an empty list here, which the handler treats the same as no
			// favourites.
			if(datastr=="" || datastr==null)
			{
				return learn_entity_list;
			}
			learn_entity_list = new ArrayList<LearningCourseEntity>();
			try    {
				JSONObject  jsonobject = new JSONObject(datastr);
					// Each item must have cid, name, ctype and an integer duration; one missing or
					// mistyped field throws, and the catch below discards the whole list.
					JSONArray jsonArray = jsonobject.getJSONArray("items");
					for (int i = 0; i < jsonArray.length(); i++)    {
						LearningCourseEntity entity = new LearningCourseEntity();
						JSONObject itemJsonObject = jsonArray.getJSONObject(i);
						entity.cid = itemJsonObject.getString("cid");
						entity.name = itemJsonObject.getString("name");
						entity.type = itemJsonObject.getString("ctype");
						entity.duration = itemJsonObject.getInt("duration");
						learn_entity_list.add(entity);
					}
			} catch (Exception e){
				e.printStackTrace();
				learn_entity_list = null;
			}
			return learn_entity_list;
		}	
	
	/**
	 * 自定义ListView adapter.
	 *
	 */
	public class UserLovelyLogAdapte extends BaseAdapter    {
			private List<LearningCourseEntity> Learn_return_list;
			private Context context;// 运行上下文
			/**
			 * Must be called before the adapter is set on the ListView, since getCount uses the
			 * list and would fail on null.
			 */
			public void init_LearnDetailAdapter(Context context, List<LearningCourseEntity> Learn_return_list)    {
				this.context = context;
				this.Learn_return_list = Learn_return_list;
			}
			public int getCount()  {
				return Learn_return_list.size();// 返回列表的长度
			}
			public Object getItem(int position)   {
				return Learn_return_list.get(position);
			}
			public long getItemId(int position)   {
				// The row position doubles as the id, because the entities carry no numeric key.
				return position;
			}
			public View getView(final int position, View convertView, ViewGroup parent)  {
				// 动态生成每个Item所需要的View
				View v = LayoutInflater.from(context).inflate(R.layout.transfer_item_completed_layout, null);
			 	final String courseid = Learn_return_list.get(position).cid; 
			 	
			 	// ctype must be numeric text; a value such as "video" throws NumberFormatException
			 	// while the row is being built.
			 	final int coursetype = Integer.parseInt(Learn_return_list.get(position).type);
			 	
			 	((TextView)v.findViewById(R.id.course_title)).setText(Learn_return_list.get(position).name);
			
				((Button)v.findViewById(R.id.course_play)).setTag(Learn_return_list.get(position).cid); 
				
				((Button)v.findViewById(R.id.course_play)).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								// The bundle keys id, type, name and local are what the player
								// reads; local is false because these courses play from the
								// server, not from a downloaded file.
								Intent intent = new Intent(context, PlayerActivity.class);
								Bundle bundle = new Bundle(); 
								bundle.putString("id", courseid);
								bundle.putInt("type", coursetype);
								bundle.putString("name", Learn_return_list.get(position).name);
								bundle.putBoolean("local", false);
								intent.putExtras(bundle); 
								context.startActivity(intent);
							}
						});
				return v;
			}
		}
}
