/*
 * Reports through the finish listener whether the app may write to external storage. It delivers 0
 * when writing is allowed and -2 when it is not or the context is gone. Everything runs
 * synchronously inside start: the start listener fires first, then exactly one finish call. Both
 * listeners must therefore be set before start is called.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask;

import java.lang.ref.WeakReference;

public class PLVCheckWritePermissionTask implements IPLVAsyncTask<Integer> {

    // <editor-fold defaultstate="collapsed" desc="参数">

    private static final String TAG = PLVCheckWritePermissionTask.class.getSimpleName();

    /**
     * Holds the application context weakly, so a cleared reference is checked and reported as -2.
     */
    private WeakReference<Context> contextWeakReference;

    private OnStartTaskListener onStartTaskListener;
    /**
     * Invoked exactly once per start call with 0 or -2. It is skipped silently when unset.
     */
    private OnFinishTaskListener<Integer> onFinishTaskListener;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造器">

    public PLVCheckWritePermissionTask(Context context) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="辅助方法">

    private void callOnFinishTaskListener(int resultCode) {
        if (onFinishTaskListener != null) {
            onFinishTaskListener.onFinishTask(resultCode);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="实现AsyncTask方法">

    @Override
    public void cancel() {

    }

    @Override
    public void setOnFinishTaskListener(OnFinishTaskListener<Integer> onFinishTaskListener) {
        this.onFinishTaskListener = onFinishTaskListener;
    }

    @Override
    public void setOnStartTaskListener(OnStartTaskListener onStartTaskListener) {
        this.onStartTaskListener = onStartTaskListener;
    }

    /**
     * No work is deferred, so the finish listener has already run by the time start returns.
     */
    @Override
    public void start() {
        if (onStartTaskListener != null) {
            onStartTaskListener.onStartTask();
        }

        // Runtime permissions and Context.checkSelfPermission exist only from API 23, so older
        // devices are reported as allowed without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callOnFinishTaskListener(0);
            return;
        }

        Context context = contextWeakReference.get();
        if (context == null) {
            Log.e(TAG, "Init beauty failed, context is null");
            callOnFinishTaskListener(-2);
            return;
        }

        // Only PERMISSION_GRANTED counts as having the permission. A denied permission produces
        // -2, the same code as a cleared context, and only the log tells the two apart.
        boolean hasWritePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission) {
            Log.e(TAG, "Init beauty failed, no write permission");
            callOnFinishTaskListener(-2);
            return;
        }

        callOnFinishTaskListener(0);
    }

    @Override
    public boolean isSuccess(Integer result) {
        // A null result counts as failure, so only the exact code 0 succeeds.
        return result != null && result == 0;
    }

    // </editor-fold>
}
