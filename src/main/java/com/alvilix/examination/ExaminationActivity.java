/*
 * Shows the list of exam papers for an aid, filtered by module through a drawer, or a survey list
 * when started with mtype 1. onCreate reads aid, mtype and etype from the intent. onStart builds a
 * new ExaminationPaperAdapter from two URL formats and those values and binds it to the list, and
 * onStop frees it. Picking a module in the drawer records its mid and name and re-inits the same
 * adapter. The ranking item opens ExaminationRankingActivity only after a module with a mid of 0
 * or more is picked.
 */
package com.alvilix.examination;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.alvilix.mlearning.R;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ExaminationActivity 
	extends Activity
	implements ExaminationModuleFragment.ExaminationModuleCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private ExaminationModuleFragment mModuleDrawerFragment;
	private CharSequence mTitle;

	/**
	 * 试卷列表适配器
	 */
	private ExaminationPaperAdapter adapter;
	
	private int aid;
	private int mid;
	private int etype;
	private int mtype;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.examination_layout);

		Intent intent =getIntent();
		// Defaults when the extras are missing: aid -1, mtype 0 (module drawer) and etype 1.
		aid = intent.getIntExtra("aid", -1);
		mtype = intent.getIntExtra("mtype", 0);
		etype = intent.getIntExtra("etype", 1);
		// A mid of -1 means no module is chosen; the first load passes -1.
		mid = -1;

		// Only mtype 0 sets up the drawer; with mtype 1 mModuleDrawerFragment stays null, and the
		// up button takes the drawer's place.
		if (mtype == 0) {
			mTitle = "所有模块";
			setTitle(mTitle);
			mModuleDrawerFragment = (ExaminationModuleFragment)getFragmentManager().findFragmentById(R.id.examination_module_drawer);
			mModuleDrawerFragment.setUp(aid, -1,
					R.id.examination_module_drawer,
					(DrawerLayout) findViewById(R.id.examination_drawer_layout));
		} else if (mtype == 1) {
			mTitle = "问卷调查";
			setTitle(mTitle);
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The adapter is rebuilt on each start with the current mid, so returning to the screen
		// reloads the module the user last picked.
		adapter = new ExaminationPaperAdapter(this);
		adapter.init("https://ml.example/interfaces/op_exam.ashx?cmd=3&aid=%d&mtype=%d&etype=%d",
							 "https://ml.example/interfaces/op_exam.ashx?cmd=2&mid=%d",
							 aid, mid, mtype, etype);

		ListView listview_paper = (ListView)findViewById(R.id.examination_listview);
		listview_paper.setAdapter(adapter);
	}
	
	@Override
	protected void onStop() {
		adapter.free();
		adapter = null;
	
		super.onStop();
	}

	@Override
	public void onExaminationModuleSelected(ExaminationModuleEntity model) {
		mid = model.mid;
		mTitle = model.name;
		
		// The old request and list are dropped before init, so the reload uses the new mid. The
		// new mTitle appears the next time restoreActionBar runs.
		adapter.free();
		adapter.init("https://ml.example/interfaces/op_exam.ashx?cmd=3&aid=%d&mtype=%d&etype=%d",
				 	 "https://ml.example/interfaces/op_exam.ashx?cmd=2&mid=%d",
				 	 aid, model.mid, mtype, etype);
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		
		if (mtype == 1) { //如果是问卷调查
			ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(mTitle);
		} else {
			// The drawer fragment is used only in this branch, because it is set up only when
			// mtype is 0.
			if (!mModuleDrawerFragment.isDrawerOpen()) {
				// Only show items in the action bar relevant to this screen
				// if the drawer is not showing. Otherwise, let the drawer
				// decide what to show in the action bar.
				getMenuInflater().inflate(R.menu.examination, menu);
				restoreActionBar();
			} else {
				result = super.onCreateOptionsMenu(menu);
			}
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		if (item == null) {
			super.onOptionsItemSelected(item);
		}
		
		final int id = item.getItemId();
		if (id == R.id.examination_ranking) {
			// The "所有模块" entry carries mid -1, so while it is chosen the ranking item does
			// nothing.
			if (mid >= 0) {
				Intent intent = new Intent(this, ExaminationRankingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("aid", aid);
				bundle.putInt("mid", mid);
				bundle.putString("name", mTitle.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (id == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
