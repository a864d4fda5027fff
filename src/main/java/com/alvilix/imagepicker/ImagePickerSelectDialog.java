/*
 * A dialog built from a theme resource, laid out from imagepicker_select_dialog and pinned
 * full-width to the bottom of the window. names fills the list through an ArrayAdapter with one
 * imagepicker_select_item row each, so a position reported to the listener is an index into names.
 * Choosing a row closes the dialog before the listener runs, while the cancel button closes it
 * without telling the listener.
 */
package com.alvilix.imagepicker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvilix.mlearning.R;

import java.util.List;

/**
 * A list of choices at the bottom of the screen with a cancel button; a choice is told to the
 * listener by its index in names, and closes the dialog.
 */
public class ImagePickerSelectDialog extends Dialog {

    public interface SelectDialogListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public final Activity activity;
    public final SelectDialogListener listener;
    public final List<String> names;

    public ImagePickerSelectDialog(Activity activity, int themeResId, SelectDialogListener listener, List<String> names) {
        super(activity, themeResId);
        this.activity = activity;
        this.listener = listener;
        this.names = names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_select_dialog);
        Window window = getWindow();
        // getWindow may return null, in which case the default placement stays.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ListView list = findViewById(R.id.select_dialog_list);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.imagepicker_select_item, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is already closing when the listener runs; with a null listener, a
                // tap just closes it.
                dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        findViewById(R.id.select_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
