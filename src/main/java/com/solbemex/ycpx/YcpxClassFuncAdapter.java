/*
 * Shows the title of each YcpxClassFuncEntity in a ycpx_class_func_item row and reuses recycled
 * views. init takes the caller's list by reference.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the class functions: their titles.
 */
public class YcpxClassFuncAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Empty until init is called, so the list first shows no rows.
     */
    private List<YcpxClassFuncEntity> items = new ArrayList<>();

    public YcpxClassFuncAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void init(List<YcpxClassFuncEntity> list) {
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just the positions.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row only needs its title set again.
        if (view == null)
            view = inflater.inflate(R.layout.ycpx_class_func_item, parent, false);
        ((TextView) view.findViewById(R.id.ycpx_func_title)).setText(items.get(position).title);
        return view;
    }
}
