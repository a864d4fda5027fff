/*
 * Switches on PLVBytedBeautyOption values whose keys appear in per-node config files under the
 * copied ComposeMakeup resource. doInBackground takes the context from the weak reference and
 * walks every option. For each option still disabled, it reads the JSON array in that node's
 * .config_file and enables the matching options of the node. Options are only switched on here,
 * never off. isSuccess reports true for any result, including -5 for a missing context.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrinex.beauty.byted.common.utils.FileUtils;
import com.pelrinex.beauty.byted.impl.options.PLVBytedBeautyOption;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class PLVValidateBeautyOptionTask extends PLVAbsAsyncTask<Object, Void> {

    // <editor-fold defaultstate="collapsed" desc="参数">

    private static final String TAG = PLVValidateBeautyOptionTask.class.getSimpleName();

    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource/ComposeMakeup.bundle/ComposeMakeup/";

    private final WeakReference<Context> contextWeakReference;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造器">

    public PLVValidateBeautyOptionTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="辅助方法">

    @Nullable
    private Set<String> readSupportKeyFromNode(@NonNull Context context, String node) {
        File rootFile = context.getExternalFilesDir(DESTINATION_ROOT_DIR);
        // Example: node "n" resolves to <external
        // assets>/resource/ComposeMakeup.bundle/ComposeMakeup/n/.config_file.
        String path = DESTINATION_PATH + node + "/.config_file";
        File file = new File(rootFile, path);
        // A missing or unreadable file, or a directory at that path, gives null. setOptionEnable
        // treats null as nothing to enable.
        if (!file.exists()
                || file.isDirectory() || !file.canRead()) {
            return null;
        }
        String configString = FileUtils.loadStringFromFile(file);
        if (configString == null) {
            return null;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(configString);
            Set<String> valueSet = new HashSet<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Each array element becomes a string through optString. Text that does not parse
                // as a JSON array is caught and also yields null.
                valueSet.add(jsonArray.optString(i));
            }
            return valueSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setOptionEnable(String node, Set<String> filterSet) {
        if (node == null || filterSet == null) {
            return;
        }
        for (PLVBytedBeautyOption option : PLVBytedBeautyOption.values()) {
            // Both node and key must match, so a key listed under another node's config has no
            // effect on this option.
            if (node.equals(option.getNode()) && filterSet.contains(option.getKey())) {
                option.setEnable(true);
            }
        }
    }

    private void validateBeautyOption(@NonNull Context context) {
        for (PLVBytedBeautyOption option : PLVBytedBeautyOption.values()) {
            // Already enabled options are skipped, and setOptionEnable enables every matching
            // option of a node at once. Example: with A(node n, key k1), B(node n, key k2) and a
            // file ["k1","k2"], handling A enables both, so B is skipped without rereading the
            // file.
            if (option.isEnable()) {
                continue;
            }
            String node = option.getNode();
            Set<String> supportFilterKeys = readSupportKeyFromNode(context, node);
            setOptionEnable(node, supportFilterKeys);
        }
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
            Log.e(TAG, "Validated beauty option failed, context is null");
            return -5;
        }
        validateBeautyOption(context);
        Log.d(TAG, "Validated beauty option success");
        return 0;
    }

    // </editor-fold>
}
