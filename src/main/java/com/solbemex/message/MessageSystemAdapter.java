/*
 * Adapts a caller-owned list of MessageEntity to message_system_item rows and reuses recycled row
 * views. The adapter keeps the list it was given, and append changes that same list in place.
 * append does not call notifyDataSetChanged, so the list view updates only when the caller does.
 */
package com.solbemex.message;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.alvilix.service.MessageEntity;

import java.util.List;

/**
 * The rows of the system-message list, newest at the top: each shows its time and text.
 */
public class MessageSystemAdapter extends BaseAdapter {
	private final Context context;
	private final List<MessageEntity> messages;

	public MessageSystemAdapter(Context context, List<MessageEntity> messages) {
		this.context = context;
		this.messages = messages;
	}

	/** style 0: a newer message, put at the top; any other: an older one, put at the bottom. */
	public void append(MessageEntity entity, int style) {
		if (style == 0)
			messages.add(0, entity);
		else
			messages.add(entity);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the other adapters, the row id here is the message's own mid, not its position.
		return messages.get(position).mid;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused, and only its two texts are set again.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.message_system_item, parent, false);
		// entity.time is read as epoch milliseconds and shown as a numeric date with the time of
		// day, in the device's locale.
		MessageEntity entity = messages.get(position);
		((TextView) view.findViewById(R.id.message_item_time)).setText(DateUtils.formatDateTime(context, entity.time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE));
		((TextView) view.findViewById(R.id.message_item_content)).setText(entity.content);
		return view;
	}
}
