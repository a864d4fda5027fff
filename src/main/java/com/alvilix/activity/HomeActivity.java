/*
 * Hosts five child activities as swipeable pages of one ViewPager, with five tab layouts that jump
 * to a page when clicked and five image views that mark the selected page. A LocalActivityManager
 * starts each child, and the child's decor view becomes a page. The host forwards pause, resume,
 * stop and destroy to the manager so the children follow its lifecycle. A transfer service is
 * started by action within this package on create and stopped on destroy. Back asks for
 * confirmation before exiting, and a result for request 1024 opens an HTML view when it carries
 * the expected prefix.
 */
package com.alvilix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvilix.function.HtmlViewActivity;
import com.alvilix.group.GroupActivity;
import com.alvilix.information.InformationActivity;
import com.alvilix.learning.LearningActivity;
import com.alvilix.mlearning.R;
import com.alvilix.questionanswer.QuestionAnswerActivity;
import com.alvilix.user.UserActivity;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class HomeActivity extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	private ViewPager view_pager = null;
	private LocalActivityManager manager;
	/**
	 * tab_array, imageview_ids and layout_ids are index-aligned: entry i of each belongs to pager
	 * page i, in the order the views are added in onCreate.
	 */
	private ImageView[] tab_array = new ImageView[5];
	private int[] imageview_ids = { R.id.homeimage_info,
			R.id.homeimage_learning, R.id.homeimage_group, R.id.homeimage_ask,
			R.id.homeimage_user };
	private int[] layout_ids = { R.id.homelayout_info, R.id.homelayout_learning,
			R.id.homelayout_group, R.id.homelayout_ask, R.id.homelayout_user };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		manager = new LocalActivityManager(this, true);
		// The manager must receive the saved state before any child is started through it below.
		manager.dispatchCreate(savedInstanceState);
		this.view_pager = (ViewPager) findViewById(R.id.tabpager);
		this.view_pager.setOnPageChangeListener(this);
		for (int i = 0; i < tab_array.length; i++) {
			tab_array[i] = (ImageView) findViewById(imageview_ids[i]);
			((RelativeLayout) findViewById(layout_ids[i]))
					.setOnClickListener(this);
		}

		// The add order fixes page indices 0 to 4 (info, learning, group, ask, user), which
		// onClick and onPageSelected rely on; the string passed to startActivity is the manager's
		// key for each child.
		final ArrayList<View> views = new ArrayList<View>();
		views.add(manager
				.startActivity(
						"info",
						new Intent(this, InformationActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView());
		views.add(manager
				.startActivity(
						"learning",
						new Intent(this, LearningActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView());
		views.add(manager
				.startActivity(
						"friend",
						new Intent(this, GroupActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView());
		views.add(manager
				.startActivity(
						"ask",
						new Intent(this, QuestionAnswerActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView());
		views.add(manager
				.startActivity(
						"user",
						new Intent(this, UserActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView());
		// The pages are built once and kept in views; the adapter only attaches and detaches them.
		// instantiateItem returns the view itself as the page key, which is why isViewFromObject
		// can compare by identity.
		PagerAdapter adapter = new PagerAdapter() {

			// The view is only detached from the pager and stays in the list, so a later
			// instantiateItem can attach the same instance again.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}
		};
		this.view_pager.setAdapter(adapter);

		// The action is paired with setPackage so the intent resolves only to a service in this
		// app.
		Intent intent = new Intent();
		intent.setAction("com.alvilix.transfer.TRANSFERSERVICE");
		intent.setPackage(getPackageName());
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the children are pausing for good or only
		// temporarily.
		manager.dispatchPause(isFinishing());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		manager.dispatchResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		manager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Children are destroyed first, then the transfer service is stopped, and the process then
		// ends.
		manager.dispatchDestroy(isFinishing());
		Intent intent = new Intent();
		intent.setAction("com.alvilix.transfer.TRANSFERSERVICE");
		intent.setPackage(getPackageName());
		stopService(intent);
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here; the negative button has no listener, so it only dismisses the
			// dialog and leaves the app running.
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("确定要退出程序？")
					.setNegativeButton("再学习一会", null)
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// The loop bound is imageview_ids.length, which equals layout_ids.length (5); a view whose
		// id matches no layout leaves the page unchanged.
		for (int i = 0; i < imageview_ids.length; i++) {
			if (v.getId() == layout_ids[i]) {
				this.view_pager.setCurrentItem(i);
				break;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPageSelected(int arg0) {
		// Each tab gets its check drawable only when its index equals the selected page; for
		// example arg0 = 2 shows the friend tab checked and the other four disabled.
		tab_array[0].setImageDrawable(getResources().getDrawable(
				arg0 == 0 ? R.drawable.maintab_info_check
						: R.drawable.maintab_info_disable));
		tab_array[1].setImageDrawable(getResources().getDrawable(
				arg0 == 1 ? R.drawable.maintab_learning_check
						: R.drawable.maintab_learning_disable));
		tab_array[2].setImageDrawable(getResources().getDrawable(
				arg0 == 2 ? R.drawable.maintab_friend_check
						: R.drawable.maintab_friend_disable));
		tab_array[3].setImageDrawable(getResources().getDrawable(
				arg0 == 3 ? R.drawable.maintab_ask_check
						: R.drawable.maintab_ask_disable));
		tab_array[4].setImageDrawable(getResources().getDrawable(
				arg0 == 4 ? R.drawable.maintab_user_check
						: R.drawable.maintab_user_disable));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The caller sets the 1024 request code; only an OK result is handled, and any other
		// result is ignored.
		if (requestCode == 1024 && resultCode == RESULT_OK) {
			String str = data.getStringExtra("result");
			if (str.startsWith("demo://app.example/url?u=")) {
				Intent intent_html = new Intent(this, HtmlViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "二维码页面");
				// The prefix checked above is 25 characters long, so substring(25) passes on only
				// what follows it as the page URL.
				bundle.putString("url", str.substring(25));
				intent_html.putExtras(bundle);
				startActivity(intent_html);
			}
		}
	}
}
