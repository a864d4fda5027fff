/*
 * Copies the app's bundled "resource" assets into <external files>/assets/resource after clearing
 * that directory. It returns 0 on success and -3 on failure. The context comes from a weak
 * reference taken in the constructor, and isSuccess accepts only 0.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.content.Context;
import android.util.Log;

import com.pelrinex.beauty.byted.common.utils.FileUtils;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class UnzipTask extends PLVAbsAsyncTask<Object, Void> {

    // <editor-fold defaultstate="collapsed" desc="参数">

    private static final String TAG = UnzipTask.class.getSimpleName();
    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource";

    private final WeakReference<Context> contextWeakReference;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造器">

    public UnzipTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="实现AsyncTask方法">

    @Override
    public boolean isSuccess(Integer result) {
        return result != null && result == 0;
    }

    @Override
    public Integer doInBackground(Object... objects) {
        Log.d(TAG, "beauty unzip resource start");
        Context context = contextWeakReference.get();
        if (context == null) {
            Log.e(TAG, "Init beauty failed, context is null");
            return -3;
        }

        // rootFile is the destination root. copyAssets receives the asset path "resource" and
        // rootFile's path, and clearDir targets the "resource" directory beneath it.
        File rootFile = context.getExternalFilesDir(DESTINATION_ROOT_DIR);
        File unzipRootFile = new File(rootFile, DESTINATION_PATH);
        // clearDir runs outside the try block, so an exception from it propagates instead of
        // becoming -3. Only failures inside the try are turned into -3.
        FileUtils.clearDir(unzipRootFile);
        try {
            FileUtils.copyAssets(context.getAssets(), DESTINATION_PATH, rootFile.getAbsolutePath());
            Log.d(TAG, "beauty unzip resource success");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "Init beauty failed, unzip failed.");
        return -3;
    }

    // </editor-fold>

}
