/*
 * Reads the device screen's full size and converts between dp, sp and pixel units, all through
 * companion methods. getScreenWidth and getScreenHeight share getOutPoint, which picks the display
 * API by SDK level. The converters are pure arithmetic over a scale the caller supplies.
 */
package com.rennono.gamekit.android.utils

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * 功能描述 ：屏幕适配类
 * 使用说明 ：获取手机屏装上的各种参数，分辨率，单位转换参数等
 */
class DisplayUtil {
    companion object {

        /************************************************1.与屏幕分辨率有关的方法及属性*********************************************/
        /**
         * 以下属性是为了获取当前设备屏幕的信息，以供其他方法使用；
         */
        fun getDisplayMetrics(activity: Activity): DisplayMetrics {
            // Real metrics cover the whole display, including areas taken by system bars. On
            // Android R and later, a null activity display leaves the metrics unfilled.
            return DisplayMetrics().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.display?.getRealMetrics(this)
                } else {
                    activity.windowManager.defaultDisplay.getRealMetrics(this)
                }
            }
        }

        /**
         * 以下属性是为了获取当前设备屏幕的信息，以供其他方法使用；
         * 获取屏幕宽度
         */
        fun getScreenWidth(context: Context): Int {
            return getOutPoint(context).x
        }

        /**
         * 以下属性是为了获取当前设备屏幕的信息，以供其他方法使用；
         * 获取屏幕高度
         */
        fun getScreenHeight(context: Context): Int {
            return getOutPoint(context).y
        }

        private fun getOutPoint(context: Context): Point {
            val out = Point()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later, the context's own display is used; if it is null, the point
                // stays at 0,0.
                context.display?.getRealSize(out)
            } else {
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(out)
            }
            return out
        }
        /************************************************1.与屏幕分辨率有关的方法及属性*********************************************/
        /************************************************2.与单位尺寸有关的方法及属性*********************************************/
        /**
         * dip转化px
         */
        fun dip2px(dipValue: Float, scale: Float): Int {
            // Adding 0.5 before truncating rounds to the nearest value for non-negative results:
            // 10 dp at scale 2.625 gives 26.25 + 0.5 = 26.75, so 26 px.
            return (dipValue * scale + 0.5f).toInt()
        }

        /**
         * px转换为dip
         */
        fun px2dip(pxValue: Float, scale: Float): Int {
            // A zero scale divides by zero: positive pixels become Infinity, which converts to
            // Int.MAX_VALUE, and zero pixels give NaN, which converts to 0.
            return (pxValue / scale + 0.5f).toInt()
        }

        /**
         * px转换为sp
         */
        fun px2sp(pxValue: Float, fontScale: Float): Int {
            // Negative inputs round toward zero instead of to the nearest value: -1.2 px at font
            // scale 1 gives -1.2 + 0.5 = -0.7, which truncates to 0.
            return (pxValue / fontScale + 0.5f).toInt()
        }

        /**
         * sp转换为px
         */
        fun sp2px(spValue: Float, fontScale: Float): Int {
            // 14 sp at font scale 1.15 gives 16.1 + 0.5 = 16.6, so 16 px.
            return (spValue * fontScale + 0.5f).toInt()
        }
        /************************************************2.与单位尺寸有关的方法及属性*********************************************/
    }
}
