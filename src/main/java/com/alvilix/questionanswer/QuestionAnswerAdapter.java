/*
 * Binds each question in a list to a row showing its title, text, author, time, answer count and
 * an avatar that ImageLoader fetches from a URL built from the question's getOuid value. getView
 * reuses a recycled row when the ListView supplies one and rebinds every field, so no earlier
 * question's data stays on a reused row. Tapping a row packs that question's fields and its
 * currently shown avatar into a Bundle and starts QuestionAnswerDetailActivity, which reads the
 * same keys in onCreate.
 */
package com.alvilix.questionanswer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class QuestionAnswerAdapter extends BaseAdapter{
	private List<QuestionAnswerEntity> lqlist=null;
	private LayoutInflater mInflater=null;
	private ImageLoader mImageLoader = null;
	private Context context = null;
	
	/**
	 * The list is held, not copied, so changes the caller makes show up on the next getView or
	 * notifyDataSetChanged.
	 */
	public QuestionAnswerAdapter(Context context,List<QuestionAnswerEntity> lqlist) {
		this.context = context;
		this.lqlist = lqlist;
		mImageLoader = new ImageLoader(context,"/question");
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lqlist.size();
	}

	@Override
	public Object getItem(int position) {
		return lqlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Inflate only when there is no recycled row; otherwise the previous row's views are
			// overwritten below.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.question_answer_itemview, null);
			}
		    // Position and qid are copied into finals so the click listener, created anew on each
		    // bind, refers to this row rather than to whichever row the view shows later.
		    final int itemid = position;
		    final int qid = lqlist.get(position).getQid();
		    final QuestionAnswerEntity qaEntity = lqlist.get(position);
			TextView rQtitle = (TextView)convertView.findViewById(R.id.qa_txttitle);
			rQtitle.setText(qaEntity.getQtitle().toString());
			
			TextView rQinfo = (TextView)convertView.findViewById(R.id.qa_txtcontents);
			rQinfo.setText(qaEntity.getQinfo().toString());
			
			TextView rUname = (TextView)convertView.findViewById(R.id.qa_txtusername);
			rUname.setText(qaEntity.getUname().toString());
			
			TextView rCtime = (TextView)convertView.findViewById(R.id.qa_txtctime);
			rCtime.setText(qaEntity.getCtime().toString());
			
			TextView rAcount = (TextView)convertView.findViewById(R.id.qa_txtacount);
			rAcount.setText(qaEntity.getAcount().toString());
			
			ImageView rImghead = (ImageView)convertView.findViewById(R.id.qa_imghead);
			String u_headimg_url = String.format("http://media.example/picture.axd?imageid=%s&type=1&m=1&d=s",
						lqlist.get(position).getOuid());
            mImageLoader.DisplayImage(u_headimg_url, rImghead);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,QuestionAnswerDetailActivity.class);
					Bundle bundle = new Bundle();
					ImageView imagehead = (ImageView)v.findViewById(R.id.qa_imghead);
					// The avatar may still be loading or may not be a BitmapDrawable; then null
					// goes into the Bundle and the detail screen sets no bitmap.
					Bitmap bitmap = imagehead.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)imagehead.getDrawable()).getBitmap() : null;
					bundle.putInt("qid", qid);
					bundle.putString("uname", lqlist.get(itemid).getUname());
					bundle.putString("title", lqlist.get(itemid).getQtitle());
					// Key "account" carries the answer count; the detail screen puts it in its
					// comment-count field and adds one after each posted answer.
					bundle.putString("account", lqlist.get(itemid).getAcount());
					bundle.putString("ctime", lqlist.get(itemid).getCtime());
					bundle.putString("content", lqlist.get(itemid).getQinfo());
					bundle.putParcelable("imghead", bitmap);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		} catch (Exception e) {
			// Any failure while binding is only printed, and the possibly half-filled row is still
			// returned.
			System.out.print(e.toString());
		}
		return convertView;
	}

}
