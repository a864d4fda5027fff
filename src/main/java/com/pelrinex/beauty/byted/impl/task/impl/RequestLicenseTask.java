/*
 * Obtains the effect license by initializing a RenderManager, then decides the result from the
 * license helper's last error code. doInBackground builds an EffectResourceHelper and gets the
 * EffectLicenseHelper instance for the context. It reads the device's OpenGL ES version and passes
 * the model path, license path, online-mode flag and GLES flag to RenderManager.init. 0 means
 * success; every failure, including a missing context and any exception, returns -7.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.bytedance.labcv.effectsdk.RenderManager;
import com.pelrinex.beauty.byted.core.effect.EffectResourceHelper;
import com.pelrinex.beauty.byted.core.license.EffectLicenseHelper;
import com.pelrinex.beauty.byted.core.license.EffectLicenseProvider;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.lang.ref.WeakReference;

public class RequestLicenseTask extends PLVAbsAsyncTask<Object, Void> {

    // <editor-fold defaultstate="collapsed" desc="332 参数">

    private static final String TAG = RequestLicenseTask.class.getSimpleName();
    private final WeakReference<Context> contextWeakReference;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="330 构造器">

    public RequestLicenseTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="332 实现AsyncTask方法">

    @Override
    public boolean isSuccess(Integer result) {
        return result != null && result == 0;
    }

    @Override
    public Integer doInBackground(Object... objects) {
        Log.d(TAG, "beauty request license start");
        Context context = contextWeakReference.get();
        if (context == null) {
            Log.e(TAG, "Init beauty failed, context is null");
            return -7;
        }
        try {
            EffectResourceHelper resourceHelper = new EffectResourceHelper(context);

            EffectLicenseHelper licenseHelper = EffectLicenseHelper.getInstance(context);

            // reqGlEsVersion packs the major version into the upper 16 bits and the minor into the
            // lower 16, so 0x00030000 is 3.0. For example, 0x00030002 gives true and 0x00020000
            // gives false.
            int gles_version = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion;
            boolean isGLES3 = gles_version >= 0x00030000;
            // init render manager
            String licensePath = licenseHelper.getLicensePath();
            RenderManager renderManager = new RenderManager();
            int ret = renderManager.init(context,
                    resourceHelper.getModelPath(),
                    licensePath,
                    true,
                    licenseHelper.getLicenseMode() == EffectLicenseProvider.LICENSE_MODE_ENUM.ONLINE_LICENSE,
                    isGLES3);
            // Any init code other than 0, -11 or 1 triggers a license path refresh, but only in
            // online license mode. In offline mode nothing further happens here.
            if (ret != 0
                    && ret != -11
                    && ret != 1) {
                if (licenseHelper.getLicenseMode() == EffectLicenseProvider.LICENSE_MODE_ENUM.ONLINE_LICENSE) {
                    licenseHelper.updateLicensePath();
                }
            }

            // The result follows getLastErrorCode, not ret. An init code of 0 with a nonzero last
            // error still returns -7, and an unexpected ret with a last error of 0 returns 0.
            if (licenseHelper.getLastErrorCode() != 0) {
                Log.e(TAG, "Init beauty failed, license failed, error code: " + licenseHelper.getLastErrorCode());
                return -7;
            }

            Log.d(TAG, "beauty request license success");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Init beauty failed, request license failed");
            return -7;
        }
    }

    // </editor-fold>

}
