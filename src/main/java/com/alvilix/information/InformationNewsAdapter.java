/*
 * Lists the news items of one group except the first, for the nested list inside each framed row
 * of InformationAdapter; positions are shifted by one throughout. Each row shows a title and an
 * image fetched through the shared ImageLoader. A click opens InformationNewsActivity with the
 * fixed site prefix plus the item's article URL.
 */
package com.alvilix.information;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilix.cache.ImageLoader;
import com.alvilix.mlearning.R;

import java.util.List;

public class InformationNewsAdapter extends BaseAdapter {
	private List<InformationNews> lsnews;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private Context context;
	
	public  InformationNewsAdapter(Context context,List<InformationNews> lsnew,ImageLoader imageLoader){
		lsnews = lsnew;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = imageLoader;
	}

	// the first news item is shown in the frame header, so it is skipped here
	@Override
	public int getCount() {
		return lsnews.size()-1;
	}

	@Override
	public Object getItem(int position) {
		// Position p maps to item p+1; for example, with 4 items the count is 3 and position 0
		// shows item 1.
		return lsnews.get(position+1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			if (convertView==null) {
				convertView = mInflater.inflate(R.layout.information_item_layout, null);
			}
			final int itemid = position+1;
			
			((TextView)convertView.findViewById(R.id.information_item_title)).setText(lsnews.get(itemid).getTitle());
			String imgurl = "http://ml.example"+lsnews.get(itemid).getImgurl();
			ImageView newimg = (ImageView) convertView.findViewById(R.id.information_item_image);
			// The default photo is set first so a recycled row does not keep the previous item's
			// image while the new one loads.
			newimg.setImageResource(R.drawable.default_photo);
			mImageLoader.DisplayImage(imgurl, newimg);
			
			// itemid is final so the listener opens the article of the item this row was bound to.
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,InformationNewsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", "http://ml.example"+lsnews.get(itemid).getArticleurl());
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
				
			});
			}catch(Exception e){
				// Any error while binding is printed, and the view is still returned, possibly
				// only partly filled.
				e.printStackTrace();
			}
		return convertView;
	}

}
