/*
 * Fetches a beauty resource through ResourceManager and copies the fetched files into the app's
 * external "assets" directory. The result is reported as 0 or -4 through the finish listener.
 * start hands a listener to asyncGetResource; on success that listener builds and starts a
 * PLVAbsAsyncTask whose doInBackground locates the resource root and copies it. That task calls
 * the finish listener itself on every path. cancel reaches the resource and, once the fetch has
 * succeeded, the copy task too.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.pelrinex.beauty.api.resource.BaseResource;
import com.pelrinex.beauty.api.resource.ResourceManager;
import com.pelrinex.beauty.byted.common.utils.FileUtils;
import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;

public class PLVResourceFetchTask implements IPLVAsyncTask<Integer> {

    // <editor-fold defaultstate="collapsed" desc="参数">

    private static final String TAG = PLVResourceFetchTask.class.getSimpleName();
    /**
     * The copy target is getExternalFilesDir("assets"). The name "resource" is passed alongside it
     * to FileUtils.copyFilesWithReplace.
     */
    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource";

    private OnStartTaskListener onStartTaskListener;
    /**
     * Read only when a callback fires, so a listener set after start but before the fetch
     * completes still receives the result.
     */
    private OnFinishTaskListener<Integer> onFinishTaskListener;

    private WeakReference<Context> contextWeakReference;
    private BaseResource.ResourceListener asyncGetResourceListener;

    private ResourceManager resourceManager;
    private BaseResource resource;
    /**
     * Assigned only inside onResourceSuccess. It stays null until a fetch succeeds, and until then
     * cancel reaches only the resource.
     */
    private PLVAbsAsyncTask<Object, Void> copyFileTask;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造器">

    public PLVResourceFetchTask(Context context, BaseResource resource) {
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
        this.resourceManager = ResourceManager.getInstance(context.getApplicationContext());
        this.resource = resource;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="辅助方法">

    private void callOnFinishTaskListener(int resultCode) {
        if (this.onFinishTaskListener != null) {
            onFinishTaskListener.onFinishTask(resultCode);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="实现AsyncTask方法">

    @Override
    public void cancel() {
        if (copyFileTask != null) {
            copyFileTask.cancel();
        }
        if (resource != null) {
            resource.cancel();
        }
    }

    @Override
    public void setOnFinishTaskListener(OnFinishTaskListener<Integer> onFinishTaskListener) {
        this.onFinishTaskListener = onFinishTaskListener;
    }

    @Override
    public void setOnStartTaskListener(OnStartTaskListener onStartTaskListener) {
        this.onStartTaskListener = onStartTaskListener;
    }

    @Override
    public void start() {
        // A null resource means there is nothing to fetch: start finishes with 0 at once and the
        // start listener is never called.
        if (resource == null) {
            callOnFinishTaskListener(0);
            return;
        }

        if (onStartTaskListener != null) {
            onStartTaskListener.onStartTask();
        }

        // A fresh listener replaces the field on every start call. Its callbacks reach the task's
        // own fields when they fire, not when they are created.
        asyncGetResourceListener = new BaseResource.ResourceListener() {

            @Override
            public void onResourceFail(BaseResource resource, int errorCode, String msg) {
                Log.e(TAG, "Init beauty failed, fetch resource failed, errorCode: " + errorCode + ", msg: " + msg);
                // Fetch failures reach the listener only as -4. errorCode and msg go to the log
                // alone.
                callOnFinishTaskListener(-4);
            }

            // Progress updates are ignored, so callers see only start and finish.
            @Override
            public void onResourceProgressChanged(BaseResource resource, float progress) {
            }

            @Override
            public void onResourceStart(BaseResource resource) {
                Log.d(TAG, "beauty fetch resource start");
            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResourceSuccess(BaseResource resource, BaseResource.ResourceResult result) {
                Log.d(TAG, "beauty fetch resource success");
                // Each path through doInBackground both calls the finish listener and returns the
                // same code. The listener therefore gets the result without relying on the task's
                // return value.
                copyFileTask = new PLVAbsAsyncTask<Object, Void>() {
                    @Override
                    public Integer doInBackground(Object... objects) {
                        Log.d(TAG, "beauty copy fetched resource start");
                        // A cleared context between fetch and copy ends the task with -4.
                        if (contextWeakReference == null || contextWeakReference.get() == null) {
                            Log.e(TAG, "Init beauty failed, context is null");
                            callOnFinishTaskListener(-4);
                            return -4;
                        }

                        // The destination is the app-specific external directory "assets", read
                        // again from the weak reference after the null check.
                        File rootDir = contextWeakReference.get().getExternalFilesDir(DESTINATION_ROOT_DIR);
                        if (result.path == null) {
                            Log.e(TAG, "Init beauty failed, resource path is null");
                            callOnFinishTaskListener(-4);
                            return -4;
                        }
                        try {
                            String sourcePath = result.path;
                            // findResourceRootPath narrows result.path to the directory that holds
                            // the first .bundle entry it finds. If no such entry exists, the path
                            // is left unchanged.
                            String rootPath = findResourceRootPath(sourcePath);
                            FileUtils.copyFilesWithReplace(new File(rootPath), DESTINATION_PATH, rootDir.getAbsolutePath());
                        } catch (Exception e) {
                            Log.e(TAG, "Init beauty failed, " + e.getMessage(), e);
                            callOnFinishTaskListener(-4);
                            return -4;
                        }

                        Log.d(TAG, "beauty copy fetched resource success");
                        callOnFinishTaskListener(0);
                        return 0;
                    }
                };
                copyFileTask.start();
            }

            /**
             * 广度优先遍历 rootPath 及其子目录，返回第一个以 .bundle 结尾的文件所在的目录
             * @param rootPath 资源目录
             * @return 找到的目录；未找到时返回 rootPath
             */
            private String findResourceRootPath(String rootPath) {
                // Example: /r holds only directory a, which holds x.bundle. The queue visits /r,
                // then a, then a/x.bundle, and the method returns /r/a.
                ArrayDeque<File> queue = new ArrayDeque<>();
                queue.add(new File(rootPath));
                while (!queue.isEmpty()) {
                    File poll = queue.poll();
                    // Nonexistent entries are skipped, including a missing rootPath. If nothing
                    // matches, rootPath comes back unchanged.
                    if (!poll.exists()) {
                        continue;
                    }
                    // The name test runs before the directory test. A directory whose name ends in
                    // .bundle therefore matches and is not searched; the match yields its parent.
                    // A rootPath that itself ends in .bundle yields its own parent.
                    if (poll.getName().endsWith(".bundle")) {
                        return poll.getParentFile().getAbsolutePath();
                    }
                    if (poll.isDirectory()) {
                        File[] listFiles = poll.listFiles();
                        if (listFiles != null) {
                            queue.addAll(Arrays.asList(listFiles));
                        }
                    }
                }
                return rootPath;
            }
        };

        // Starts the fetch. From here on the outcome arrives only through the listener callbacks.
        resourceManager.asyncGetResource(resource, asyncGetResourceListener);
    }

    @Override
    public boolean isSuccess(Integer result) {
        return result != null && result == 0;
    }

    // </editor-fold>
}
