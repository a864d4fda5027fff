/*
 * Shows a pull-to-refresh ranking list for the aid and mid passed in the launching intent, titled
 * with its name. Every onStart builds and loads a new ExaminationRankingAdapter, and onStop frees
 * it. The list view's pull-down and pull-up gestures call refresh and more. The adapter's
 * completion callback stops both progress indicators.
 */
package com.alvilix.examination;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ExaminationRankingActivity extends Activity implements XListView.IXListViewListener {

	private int aid = -1;
	private int mid = -1;
	private String name;
	
	private ExaminationRankingAdapter adapter;
	private XListView listview;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.examination_ranking_layout);
        
        Intent intent = this.getIntent();
        // Missing extras default to -1 for both ids.
        this.aid = intent.getIntExtra("aid", -1);
        this.mid = intent.getIntExtra("mid", -1);
        this.name = intent.getStringExtra("name");
        
        ActionBar actionBar = this.getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
	     
        actionBar.setTitle(this.name);
    }
    
    protected void onStart() {
    	super.onStart();
    	
        this.adapter = new ExaminationRankingAdapter(this);
        // The template takes four integers in order: aid, mid, a row offset and a page size.
        this.adapter.init("https://learning.example/interfaces/op_exam.ashx?cmd=8&aid=%d&mid=%d&pi=%d&ps=%d", 
        		this.aid, this.mid, new ComInterface.OnBaseAdapterListener() {
    				@Override
    				public void onProgressCompleted() {
    					// Runs from the adapter's handler after each reply. That handler was
    					// created on this thread, so it cannot fire before onStart has assigned
    					// listview.
    					listview.stopRefresh();
    			        listview.stopLoadMore();
    				} 
        		});
        this.listview = (XListView)findViewById(R.id.examination_ranking_listview);
        this.listview.setPullLoadEnable(true);
        this.listview.setXListViewListener(this);
        this.listview.setPullRefreshEnable(true);
    	this.listview.setAdapter(adapter);
    }
    
    protected void onStop() {
        // Releases the pending request and rows; the next onStart builds a fresh adapter.
        this.adapter.free();
        this.adapter = null;
    	super.onStop();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item == null)
    		super.onOptionsItemSelected(item);
    	boolean res;
    	// The up button closes this screen.
    	if (item.getItemId() ==  android.R.id.home) {
    		this.finish();
    		res = true;
    	} else 
    		res = super.onOptionsItemSelected(item);
    	return res;
    }

	public void onRefresh() {
		adapter.refresh();
	}

	public void onLoadMore() {
		adapter.more();
	}
}
