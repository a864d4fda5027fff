/*
 * Binds each answer to a row with the author's name, the answer text and an avatar that
 * ImageLoader fetches from a URL built from the answer's uid. The list is the one QADetailHelper
 * held when the adapter was made; the activity sets a new adapter whenever the helper replaces its
 * list instead of notifying this one.
 */
package com.alvilix.questionanswer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilix.cache.ImageLoader;
import com.alvilix.mlearning.R;

import java.util.List;

public class QuestionAnswerDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AnswerEntity> lsanAnswers;
	private boolean mBusy = false;
	private static final String TAG = "NewsAdapter";

	private int itemid;
	private Context context;
	private ImageLoader mImageLoader = null;

	public QuestionAnswerDetailAdapter(Context context,
			List<AnswerEntity> lsAnswers) {
		// Holds the caller's list without copying; the activity always passes a non-null list,
		// which getCount relies on.
		this.lsanAnswers = lsAnswers;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context, "/question");
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	@Override
	public int getCount() {
		return lsanAnswers.size();
	}

	@Override
	public Object getItem(int position) {
		return lsanAnswers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Inflate only when no recycled row is given; a reused row has its name, text and
			// avatar overwritten so no earlier answer stays on it.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.question_answer_detail_itemview, null);
			}

			TextView txtusername = (TextView) convertView
					.findViewById(R.id.qa_comment_username);
			txtusername.setText(lsanAnswers.get(position).getUname());

			TextView txtcontent = (TextView) convertView
					.findViewById(R.id.qa_coment_contents);

			String contentString = lsanAnswers.get(position).getContent();

			txtcontent.setText(contentString);

			ImageView newimg = (ImageView) convertView
					.findViewById(R.id.qa_comment_userimg);

			String u_headimg_url = String.format(
					"http://media.example/picture.axd?imageid=%s&type=1&m=1&d=s",
					lsanAnswers.get(position).getUid());
			if (!mBusy) {
				mImageLoader.DisplayImage(u_headimg_url, newimg);
			} else {
				mImageLoader.DisplayImage(u_headimg_url, newimg);
			}
		} catch (Exception e) {
			// A binding failure is only printed, and the row is returned as filled so far.
			e.printStackTrace();
		}
		return convertView;
	}

}
