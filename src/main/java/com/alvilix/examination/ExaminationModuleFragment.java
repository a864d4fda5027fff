/*
 * Hosts a plain white ListView in the navigation drawer and keeps the selection in
 * ExaminationModuleAdapter by module id. The activity must implement ExaminationModuleCallbacks
 * and must call setUp after the view exists, since setUp sets the adapter on the list and wires
 * the drawer. A tap then marks the module, closes the drawer and passes an entity built from the
 * row to the activity.
 */
package com.alvilix.examination;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer of exam modules: a list fed by ExaminationModuleAdapter, "所有模块" (mid -1) first. A
 * tap selects the module, closes the drawer and tells the activity.
 */
public class ExaminationModuleFragment extends Fragment {

	public interface ExaminationModuleCallbacks {
		void onExaminationModuleSelected(ExaminationModuleEntity model);
	}

	private ExaminationModuleCallbacks mCallbacks;
	private ExaminationModuleAdapter mAdapter;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mListView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the activity does not implement
		// ExaminationModuleCallbacks.
		mCallbacks = (ExaminationModuleCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(getActivity());
		mListView.setBackgroundColor(0xFFFFFFFF);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mListView;
	}

	/** aid: the group; mid: the selected module (-1 all); fragmentId: this fragment's view in the drawer. */
	public void setUp(int aid, int mid, int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// the activity shows the drawer's title or the module's only from onCreateOptionsMenu
		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				getActivity().invalidateOptionsMenu();
			}
		});
		mAdapter = new ExaminationModuleAdapter(getActivity());
		// The selection is given as a mid, not as a row position.
		mAdapter.setSelectItem(mid);
		mAdapter.init("https://ml.example/interfaces/op_exam.ashx?cmd=1&aid=%d", aid);
		mListView.setAdapter(mAdapter);
	}

	public boolean isDrawerOpen() {
		// Returns false until setUp has supplied the drawer.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void selectItem(int position) {
		ExaminationModuleEntity model = (ExaminationModuleEntity) mAdapter.getItem(position);
		mAdapter.setSelectItem(model.mid);
		// Redraws the rows so the new selection shows.
		mAdapter.notifyDataSetChanged();
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		// A new entity built from the row's entity is passed, rather than the row's own object.
		if (mCallbacks != null)
			mCallbacks.onExaminationModuleSelected(new ExaminationModuleEntity(model));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a tap after detaching reaches no activity.
		mCallbacks = null;
	}

	@Override
	public void onDestroy() {
		// mAdapter is null if setUp never ran.
		if (mAdapter != null)
			mAdapter.free();
		super.onDestroy();
	}
}
