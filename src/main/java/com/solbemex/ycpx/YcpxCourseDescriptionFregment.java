/*
 * Shows a course description in one TextView. setDescription may be called before or after the
 * view exists: the text is always kept in the description field, and onCreateView copies that
 * field into the TextView.
 */
package com.solbemex.ycpx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvilix.mlearning.R;

public class YcpxCourseDescriptionFregment extends Fragment {
    /**
     * The text is stored under "description", which onCreate reads only when nothing was set
     * earlier.
     */
    public static YcpxCourseDescriptionFregment newInstance(String description) {
        Bundle args = new Bundle();
        args.putString("description", description);
        YcpxCourseDescriptionFregment fregment = new YcpxCourseDescriptionFregment();
        fregment.setArguments(args);
        return fregment;
    }

    public String description = "";
    public boolean viewReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // a description that setDescription stored before this fragment was created stays
        if (args != null && description.isEmpty()) {
            description = args.getString("description");
        }
        // The flag is set in onCreate, before onCreateView; setDescription checks getView() too.
        viewReady = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.learning_course_desc_fregment, container, false);
        TextView desc = view.findViewById(R.id.learning_detail_desc);
        // Reads the field rather than the arguments, so text given to setDescription before this
        // point is shown.
        desc.setText(description);

        return view;
    }

    /**
     * Always stores the text. The TextView is changed only when a view is attached; otherwise
     * onCreateView picks the text up later.
     */
    public void setDescription(String description) {
        this.description = description;
        if (viewReady && getView() != null) {
            TextView textDescription = getView().findViewById(R.id.learning_detail_desc);
            textDescription.setText(this.description);
        }
    }
}
