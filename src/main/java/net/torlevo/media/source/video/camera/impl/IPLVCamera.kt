/*
 * Defines a camera contract for config-change and teardown calls, plus one lazily built shared
 * instance chosen by SDK level.
 */
package net.torlevo.media.source.video.camera.impl

import android.os.Build
import net.torlevo.media.source.video.camera.vo.CameraConfig

/**
 * 摄像头
 */
interface IPLVCamera {

    /**
     * 当摄像头配置发生改变
     * @param newCameraConfig 新摄像头配置
     */
    fun onCameraConfigChanged(newCameraConfig: CameraConfig)

    /**
     * 销毁释放
     */
    fun destroy()

    /**
     * The lazy block runs once, on first access, and is synchronized by default.
     */
    companion object {
        /**
         * IPLVCamera的单例，按系统版本选择 Camera2 或 Camera1 实现
         */
        val instance: IPLVCamera by lazy {
            // For example, SDK 21 or above yields PLVCamera2, and SDK 19 yields PLVCamera1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) PLVCamera2() else PLVCamera1()
        }
    }
}
