/*
 * Builds the list of supported filters from the entries present under the copied FilterResource
 * bundle. It installs that list in PLVBytedFilterOptionHandler. doInBackground gets the context
 * from the weak reference; validateFilterOption then lists the directory, maps each entry name to
 * a PLVBytedFilterOption and hands the result to the handler. isSuccess reports true for any
 * result, including -6 for a missing context.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelrinex.beauty.byted.impl.options.PLVBytedFilterOption;
import com.pelrinex.beauty.byted.impl.options.PLVBytedFilterOptionHandler;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PLVValidateFilterOptionTask extends PLVAbsAsyncTask<Object, Void> {

    // <editor-fold defaultstate="collapsed" desc="参数">

    private static final String TAG = PLVValidateFilterOptionTask.class.getSimpleName();

    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource/FilterResource.bundle/Filter";

    private final WeakReference<Context> contextWeakReference;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造器">

    public PLVValidateFilterOptionTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="辅助方法">

    private void validateFilterOption(@NonNull Context context) {
        File rootFile = context.getExternalFilesDir(DESTINATION_ROOT_DIR);
        File file = new File(rootFile, DESTINATION_PATH);
        // If the directory is missing or cannot be listed, the handler is not touched and keeps
        // whatever list it already had.
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        File[] filterFiles = file.listFiles();
        if (filterFiles == null) {
            return;
        }

        // Capacity is one more than the entry count to leave room for the no-effect option, which
        // always comes first.
        List<PLVBytedFilterOption> filterOptionList = new ArrayList<>(filterFiles.length + 1);
        filterOptionList.add(PLVBytedFilterOption.NO_EFFECT_OPTION);
        // Entries keep the order listFiles returns, which java.io.File does not define. Names for
        // which PLVBytedFilterOption.get returns null are dropped. Example: entries a and b, with
        // only a known, give [NO_EFFECT_OPTION, option a].
        for (File filterFile : filterFiles) {
            String key = filterFile.getName();
            PLVBytedFilterOption filterOption = PLVBytedFilterOption.get(key);
            if (filterOption != null) {
                // initByKey receives the directory entry name before the option joins the list.
                filterOption.initByKey(key);
                filterOptionList.add(filterOption);
            }
        }

        // The handler's list is replaced as a whole, so a filter whose directory disappeared drops
        // out on the next run.
        PLVBytedFilterOptionHandler.getInstance().setSupportFilterList(filterOptionList);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="实现AsyncTask方法">

    @Override
    public boolean isSuccess(Integer result) {
        return true;
    }

    @Override
    public Integer doInBackground(Object... objects) {
        Context context = contextWeakReference.get();
        if (context == null) {
            Log.e(TAG, "Validated filter option failed, context is null");
            return -6;
        }
        validateFilterOption(context);
        Log.d(TAG, "Validated filter option success");
        return 0;
    }

    // </editor-fold>
}
