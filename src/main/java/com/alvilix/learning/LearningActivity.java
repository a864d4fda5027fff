/*
 * Shows a screen that lists learning activities and the courses for the chosen activity and tag,
 * in a pull-to-refresh list. onStart builds LearningActivityAdapter. When its download completes,
 * the first activity is selected, its tid becomes tag_index, and loadCourse builds
 * LearningCourseAdapter for that tag. activity_index and tag_index are the shared selection state:
 * picking an activity or a second-level tag updates them and refreshes the course adapter. Two
 * popup layouts, the activity list and the two-level tag menu, are opened by buttons and closed by
 * back, by outside touches or by a tap on the menu layout. onStop frees both adapters, so each
 * start rebuilds them.
 */
package com.alvilix.learning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.global.ComInterface;
import com.alvilix.group.GroupDetailActivity;
import com.alvilix.mlearning.R;
import com.alvilix.transfer.TransferActivity;
import com.alvilix.ui.XListView;

import java.io.File;
import java.util.List;

@SuppressLint({"DefaultLocale", "NewApi"})
public class LearningActivity extends Activity 
	implements View.OnClickListener, XListView.IXListViewListener
{
	private XListView listview_course;
	private ListView listview_activity;
	private LinearLayout activity_layout;
	private LinearLayout label_layout;
	
	private LearningCourseAdapter adapter_course;
	private LearningActivityAdapter adapter_activity;
	private LearningTag1Adapter adapter_tag1;
	
	private ListView listView1;
	private ListView listView2;
	
	// Position of the chosen activity in adapter_activity, or -1 when none is chosen; updateTitle
	// and the tag button read it.
	private int activity_index = -1;
	// Tag id passed to the course adapter; it holds a tid from the data, not a list position.
	private int tag_index = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.learning_layout);
		
		findViewById(R.id.learn_btngroup).setOnClickListener(this); 
		findViewById(R.id.learn_btntype).setOnClickListener(this); 
		findViewById(R.id.learn_btndown).setOnClickListener(this); 
		findViewById(R.id.learn_btnsearch).setOnClickListener(this); 
		findViewById(R.id.listview_activity_layout).setOnClickListener(this); 
		findViewById(R.id.menu_layout).setOnClickListener(this); 
		
		activity_layout = (LinearLayout)findViewById(R.id.listview_activity_layout); 
		label_layout = (LinearLayout)findViewById(R.id.menu_layout);
		label_layout.setOnClickListener(this);
		
		listView1 = (ListView)findViewById(R.id.listview1);
		// Picking a first-level tag highlights it and fills the second list with that tag's
		// children, taken from the currently chosen activity; a tag with no children leaves the
		// second list as it was.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if (adapter_tag1 != null)
				{
					adapter_tag1.setSelectItem(position);
					adapter_tag1.notifyDataSetInvalidated();
					
					if (activity_index >= 0 && activity_index < adapter_activity.getCount())
					{
						List<LearningTagEntity> tagList = adapter_activity.getActivity(activity_index).tagitems;
						if (tagList != null && tagList.size() > 0)
						{
							if (position >= 0 && position < tagList.size())
							{
								if (tagList.get(position).chlidList != null 
										&& tagList.get(position).chlidList.size() > 0)
								{
									listView2.setAdapter(new LearningTag2Adapter(LearningActivity.this, tagList.get(position).chlidList));
								}
							}
						}
						
					}
					
				}
			}
        });
		
		listView2 = (ListView)findViewById(R.id.listview2);
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				label_layout.setVisibility(View.GONE);
				// The clicked row's view id, not its position, is taken as the tag id for the
				// course refresh.
				tag_index = view.getId();
				if (adapter_course != null)
				{
					adapter_course.refresh(tag_index);
				}
			}
        });
		
		listview_activity = (ListView)findViewById(R.id.listview_activity);
		listview_activity.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				activity_layout.setVisibility(View.GONE);
				// LearningActivityAdapter.getView sets each row's id to its position, so the view
				// id here equals the activity index.
				int index = view.getId();
				if (index >= 0 && index < adapter_activity.getCount())
				{
					activity_index = index;
					updateTitle();
					
					if (index >= 0)
					{
						// The activity's own tid selects all of its courses, matching the
						// all-categories tag that _parse_data puts at the top of its tag list.
						tag_index = adapter_activity.getActivity(index).tid; 
					}

					adapter_course.refresh(tag_index);
				}
			}
        });
		
		listview_course = (XListView)findViewById(R.id.xListView); 
		listview_course.setPullLoadEnable(true);
		listview_course.setXListViewListener(this);
		listview_course.setPullRefreshEnable(true); 
		
		// Start with no activity chosen so updateTitle shows the all-sections label until the
		// activity list arrives.
		activity_index = -1;
		tag_index = 0;
		
		// Both actions go to the same receiver, limited to broadcasts from this app; onReceive
		// only acts on the bind action, so update broadcasts cause no change there.
		this.registerReceiver(receiver, new IntentFilter(LearningDetailActivity.NOTIFY_UPDATE_INTENT), RECEIVER_NOT_EXPORTED);
		this.registerReceiver(receiver, new IntentFilter(GroupDetailActivity.NOTIFY_BIND_INTENT), RECEIVER_NOT_EXPORTED);
		
		updateTitle();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// 创建 learning 文件夹
		File dir = new File(getExternalFilesDir(null), "/learning");
		// The adapters are handed this directory's path, so it is created before they are built.
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		// -1 is the fallback when no user is logged in; in that case no adapter is built.
		int uid = AppContext.getAppContext().getLoginUid(-1);
		if (uid < 0)
		{
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
		} else
		{
			adapter_activity = new LearningActivityAdapter(this);
	        adapter_activity.init("http://learning.example/mobile/searchdata.ashx?cmd=7&sid=%d", dir.getPath(), uid, new ComInterface.OnBaseAdapterListener()
	        {
				@Override
				public void onProgressCompleted()
				{
					listview_course.stopRefresh();
					listview_course.stopLoadMore();
					
					// After every download of the activity list the first activity is selected and
					// the courses reloaded, replacing any earlier choice.
					if (adapter_activity.getCount() > 0)
					{
						activity_index = 0;
						tag_index = adapter_activity.getActivity(activity_index).tid;
						updateTitle();
						loadCourse();
					}
				}
	        });
	        listview_activity.setAdapter(adapter_activity);
		}
		
	}
	
	@Override
	protected void onStop()
	{
		// Adapters are freed and set to null before super.onStop; onStart builds new ones, and
		// onRefresh and onLoadMore check for null in between.
		if (adapter_course != null)
		{
			adapter_course.free();
			adapter_course = null;
		}
		
		if (adapter_activity != null)
		{
			adapter_activity.free();
			adapter_activity = null;
		}
		
		super.onStop();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		// true means the event is consumed; it stays true without dispatch only when a DOWN lands
		// outside an open popup and closes it.
		boolean ret = true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A touch outside an open popup layout closes it and is consumed
			if (label_layout.getVisibility() == View.VISIBLE)
			{
				// The on-screen rect is compared with raw screen coordinates.
				Rect vRect = new Rect();  
				label_layout.getGlobalVisibleRect(vRect);  
				float x = event.getRawX();
				float y = event.getRawY(); 
				
				if (vRect.contains((int)x, (int)y))
				{
					ret = super.dispatchTouchEvent(event);
				} else
				{
					label_layout.setVisibility(View.GONE);
				}
			} else if (activity_layout.getVisibility() == View.VISIBLE)
			{
				// Same rule for the activity popup; the tag popup is checked first, so only one
				// popup is handled per touch.
				Rect vRect = new Rect();  
				activity_layout.getGlobalVisibleRect(vRect);  
				float x = event.getRawX();
				float y = event.getRawY(); 
				
				if (vRect.contains((int)x, (int)y))
				{
					ret = super.dispatchTouchEvent(event);
				} else
				{
					activity_layout.setVisibility(View.GONE);
				}
			} else
			{
				ret = super.dispatchTouchEvent(event);
			}
		} else
		{
			ret = super.dispatchTouchEvent(event);
		}
		
		return ret;
	}


	
	@Override 
	public void onClick(View view) 
	{
		 switch (view.getId())
		 {
			case R.id.learn_btngroup:
			{
				// The group button toggles the activity popup.
				if (activity_layout.getVisibility() == View.VISIBLE)
				{
					activity_layout.setVisibility(View.GONE);
					break;
				}
				
				activity_layout.setVisibility(View.VISIBLE);
			}
			break;
			
			case R.id.learn_btntype:
			{
				// The tag menu opens only when the chosen activity has tags; its first entry is
				// the all-categories tag added by _parse_data, so that entry is preselected and
				// its children fill the second list.
				if (activity_index >= 0)
				{
					if (activity_index < adapter_activity.getCount())
					{
						List<LearningTagEntity> tagList = adapter_activity.getActivity(activity_index).tagitems;
						if (tagList != null && tagList.size() > 0)
						{
							adapter_tag1 = new LearningTag1Adapter(this, tagList);
							adapter_tag1.setSelectItem(0);
							listView1.setAdapter(adapter_tag1);
							listView2.setAdapter(new LearningTag2Adapter(this, tagList.get(0).chlidList));
							label_layout.setVisibility(View.VISIBLE);
						}
					} else
					{
						// An index past the current list, for example after a refresh returned
						// fewer activities, clears the selection.
						activity_index = -1;
					}
				}
			}
			break;
			
			case R.id.learn_btndown:
			{
				Intent intent = new Intent();
	 	        intent.setClass(this, TransferActivity.class);
	 	       
	 	        Bundle bundle = new Bundle();  
	 	        bundle.putInt("command",TransferActivity.COMMAND_NONE);  
	 	        intent.putExtras(bundle);
	 	        
	 			startActivity(intent);
			}
			break;
			
			case R.id.menu_layout:
			{
				// A tap on the menu background itself closes both popups.
				label_layout.setVisibility(View.GONE);
				activity_layout.setVisibility(View.GONE);
			}
		}
	}
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean ret = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Back closes the tag popup first, then the activity popup, and only with neither open
    		// asks whether to exit.
    		if (label_layout.getVisibility() == View.VISIBLE)
    		{
    			label_layout.setVisibility(View.GONE);
    		} else if (activity_layout.getVisibility() == View.VISIBLE)
    		{
    			activity_layout.setVisibility(View.GONE);
    		} else
    		{
	    		new AlertDialog.Builder(this)          
	    			.setTitle("")
	    			.setMessage("确定要退出程序？")
	    			.setNegativeButton("再学习一会", null)
	    			.setPositiveButton("退出",new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    					// Confirming ends the whole process, not just this activity; the
	    					// negative button has no listener and only dismisses the dialog.
	    					System.exit(0);
	    				}
	    			}).show();
    		}
    	} else
    	{
    		 ret = super.onKeyDown(keyCode, event);
    	}
    
		return ret; 
    }

	@Override
	public void onRefresh()
	{
		// Without a course adapter (not logged in, or before the first activity arrives) the
		// spinner is stopped at once so it does not stay visible.
		if (adapter_course == null)
		{
			listview_course.stopRefresh();
			return;
		}
		adapter_course.refresh(tag_index);
	}

	@Override
	public void onLoadMore()
	{
		// Same as onRefresh: the load-more indicator is stopped when there is nothing to load
		// from.
		if (adapter_course == null)
		{
			listview_course.stopLoadMore();
			return;
		}
		adapter_course.more();
	}

	
	public void updateTitle()
	{
		// Shows the chosen activity's name on the group button, e.g. index 0 with two loaded
		// activities shows the first one's aname; with no choice or an empty list it falls back to
		// the all-sections label. With activity_index at 0 or above, adapter_activity must be set.
		if (activity_index >= 0 && adapter_activity.getCount() > 0)
		{
			Button btngroup = ((Button)findViewById(R.id.learn_btngroup));
			btngroup.setText(adapter_activity.getActivity(activity_index).aname);
		} else
		{
			Button category = ((Button)findViewById(R.id.learn_btngroup));
			category.setText("所有板块");
		}
	}
	
	// Replaces the course adapter with a new one for the current tag_index; the remaining URL
	// placeholders are handed to LearningCourseAdapter.init.
	public void loadCourse()
	{
		// 创建 learning 文件夹
		File dir = new File(getExternalFilesDir(null), "/learning");
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		int uid = AppContext.getAppContext().getLoginUid(-1);
		if (uid < 0)
		{
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
		} else
		{
			adapter_course = new LearningCourseAdapter(this);
	        adapter_course.init("http://learning.example/mobile/searchdata.ashx?cmd=5&sid=%d&tid=%d&keyvalue=%s&bindex=%d&eindex=%d", dir.getPath(), uid, tag_index, new ComInterface.OnBaseAdapterListener()
	        {
				@Override
				public void onProgressCompleted()
				{
					listview_course.stopRefresh();
					listview_course.stopLoadMore();
				}
	        });
	        listview_course.setAdapter(adapter_course);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	return super.onCreateOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
    	return super.onOptionsItemSelected(menuitem);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reloads the activity list after a bind in the group screen reports success; any
			// other result or action is ignored.
			if (GroupDetailActivity.NOTIFY_BIND_INTENT.equals(intent.getAction()))
			{
				if (intent.getIntExtra("result", -1) == GroupDetailActivity.NOTIFY_BIND_SUCCESS && adapter_activity != null)
				{
					adapter_activity.refresh();
				}
			}
			
		}
	};

	private class WebViewClientPage extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) 
		{
	        super.onPageFinished(view, url);
	    }
		
        public boolean shouldOverideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }
	}
}
