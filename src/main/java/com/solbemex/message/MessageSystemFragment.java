/*
 * Shows system messages in a pull-to-refresh list fed by a MessageManager taken from a bound
 * service. onCreateView wires the list listeners, binds the service and registers a broadcast
 * receiver; onDestroyView undoes both. Once connected, the first update fills the list. Pulling
 * down, reaching the last item, or a type-0 broadcast then fetch more messages anchored on the
 * first or last shown one. Clicking an item marks it read and opens MessageSystemDetailActivity
 * with its content.
 */
package com.solbemex.message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvilix.mlearning.R;
import com.alvilix.service.LearningService.LearningServiceBinder;
import com.alvilix.service.MessageEntity;
import com.alvilix.service.MessageManager;

import java.util.List;

/**
 * 消息Fragment,处理显示逻辑
 * 
 * @see MessageSystemAdapter
 * 
 */
public class MessageSystemFragment extends Fragment {
	public PullToRefreshListView refreshListView = null;
	public MessageSystemAdapter adapter = null;
	public LearningServiceBinder serviceBinder = null;
	public ServiceConnection serviceConnection;
	public MessageManager messageManager;
	public NotifyReceiver notifyReceiver;
	public String title;

	/**
	 * A null title makes onCreateView hide the in-layout title bar.
	 */
	public static MessageSystemFragment newInstance(String title) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);

		MessageSystemFragment fragment = new MessageSystemFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			this.title = bundle.getString("title");
		}
	}

	/**
	 * 下拉刷新后，更新消息列表
	 * 
	 * @param updateStyle
	 *            0,表示下拉刷新，其他代表上拉刷新
	 */
	public void update_notify_list(int updateStyle) {
		// messageManager is null before the service connects and after it disconnects, so updates
		// in those windows do nothing.
		if (this.messageManager == null)
			return;

		// With no adapter or an empty one, a fresh first page is loaded and a new adapter replaces
		// the old one.
		if (adapter == null || adapter.getCount() == 0) {
			List<MessageEntity> messages = this.messageManager.query(-1, 20, 1);
			adapter = new MessageSystemAdapter(getActivity(), messages);
			
			refreshListView.setAdapter(adapter);
		} else {
			// The anchor is the first item for style 0 and the last item otherwise. With 5 items,
			// style 0 anchors on index 0 and style 1 on index 4. Its mid and the same style go to
			// query, and each result is handed to append with that style.
			MessageEntity entity = (MessageEntity) adapter.getItem(updateStyle == 0 ? 0 : (adapter.getCount() - 1));
			List<MessageEntity> messages = this.messageManager.query(entity.mid, 20, updateStyle);
			for (int i = 0; i < messages.size(); i++) {
				entity = messages.get(i);
				adapter.append(entity, updateStyle);
			}
			// The list is redrawn only when the query returned something.
			if (messages.size() != 0) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_notify_layout, container, false);
		if(this.title==null) {
			view.findViewById(R.id.message_layout_title).setVisibility(View.GONE);	
		}else {
			view.findViewById(R.id.message_layout_title).setVisibility(View.VISIBLE);
			TextView tvtitle = (TextView) view.findViewById(com.alvilix.common.R.id.common_title_name);
			tvtitle.setText(this.title);
		}
		
		refreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		refreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				update_notify_list(0);
				// update_notify_list has already returned here, so the pull indicator is dismissed
				// right after the list update.
				getRefreshListView(MessageSystemFragment.this).onRefreshComplete();
			}
		});
		refreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				update_notify_list(1);
			}
		});
		refreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads through parent.getAdapter() rather than the adapter field, and a null item
				// at that position is ignored.
				MessageEntity entity = (MessageEntity) parent.getAdapter().getItem(position);
				if (entity == null)
					return;
				// Marking as read needs the service; the detail screen opens even when it is not
				// connected.
				if (getMessageManager(MessageSystemFragment.this)!=null) {
					getMessageManager(MessageSystemFragment.this).set_isread(entity.mid);
				}
				Intent intent = new Intent(getActivity(), MessageSystemDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "系统消息");
				bundle.putString("content", entity.content);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Setting the package limits this implicit intent to this app's own service, which
		// bindService requires for implicit intents on current Android.
		Intent intent = new Intent();
		intent.setAction("com.alvilix.service.LEARNINGSERVICE");
		intent.setPackage(getActivity().getPackageName());
		// The connection is kept in a field so onDestroyView can unbind the same instance.
		getActivity().bindService(intent, serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				setServiceBinder(MessageSystemFragment.this, (LearningServiceBinder) service);
				if (getServiceBinder(MessageSystemFragment.this) != null) {
					messageManager = getServiceBinder(MessageSystemFragment.this).getMessageManager();
				}
				// This first update runs with no adapter yet, so it takes the initial-load branch.
				update_notify_list(1);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing both makes later updates no-ops until the service reconnects.
				setServiceBinder(MessageSystemFragment.this,null);
				messageManager = null;
			}
		}, Context.BIND_AUTO_CREATE);

		notifyReceiver = new NotifyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alvilix.service.message");
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
		getActivity().registerReceiver(notifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Registration and binding happen in onCreateView, so they are undone here. Each new view
		// registers and binds again.
		getActivity().unregisterReceiver(notifyReceiver);
		getActivity().unbindService(serviceConnection);
		super.onDestroyView();
	}

	/**
	 * 消息广播监听器
	 */
	public class NotifyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "type" counts as 0 and triggers a pull-down style update; other
			// types are ignored.
			int messagetype = intent.getIntExtra("type", 0);
			if (messagetype == 0) {
				update_notify_list(0);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Static accessors let the anonymous listeners and the service connection read and set this
	 * fragment's fields.
	 */
	public static PullToRefreshListView getRefreshListView(MessageSystemFragment context) {
		return context.refreshListView;
	}
	
	public static MessageManager getMessageManager(MessageSystemFragment context) {
		return context.messageManager;
	}
	
	public static MessageManager setMessageManager(MessageSystemFragment context,MessageManager messageManager) {
		return context.messageManager = messageManager;
	}
	
	public static LearningServiceBinder getServiceBinder(MessageSystemFragment context) {
		return context.serviceBinder;
	}
	public static LearningServiceBinder setServiceBinder(MessageSystemFragment context,LearningServiceBinder serviceBinder) {
		return context.serviceBinder = serviceBinder;
	}
	
}
