/*
 * Sets up the single-fragment layout and the common action bar, then adds a YcpxCourseFragment for
 * the class taken from the intent.
 */
package com.solbemex.ycpx;

import android.os.Bundle;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.alvilix.mlearning.R;

/**
 * The courses of one class (extras "title" and "class"), in a YcpxCourseFragment.
 */
public class YcpxCourseActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_single_fragment);
        // A missing title extra is null here. The bar setup's result is not checked.
        BaseApplication.getInstance().initCommonActionBar(this, getIntent().getStringExtra("title"));
        // This runs only on first creation, because after a recreation the fragment manager
        // restores the existing fragment.
        if (savedInstanceState == null) {
            YcpxClassEntity classEntity = (YcpxClassEntity) getIntent().getSerializableExtra("class");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.id_fragment_container, YcpxCourseFragment.newInstance(classEntity)).commit();
        }
    }
}
