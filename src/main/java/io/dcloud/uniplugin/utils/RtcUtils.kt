/*
 * Sizes a centered video container for an RTC view. calculateBottomControlsHeight gives a pixel
 * height for the bottom controls, and calculateAvailableSize subtracts it, and optionally the
 * status bar and root padding, from the root view's size. calculateContainerSize then fits the
 * video's aspect ratio into that area. applyContainerSize writes the result into RelativeLayout
 * params. Each step takes the previous step's output, so callers run them in that order; the
 * object holds no state besides its log tag.
 */
package io.dcloud.uniplugin.utils

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.blankj.utilcode.util.LogUtils
import io.dcloud.uniplugin.bean.RtcMessageBean

/**
 * RTC 实时通信相关的工具类
 * 提供 RTC 视图相关的尺寸计算、布局参数设置等功能
 */
object RtcUtils {

    /**
     * Tag passed to every LogUtils call in this object.
     */
    private const val TAG = "RtcUtils"

    /**
     * 容器尺寸数据类
     */
    data class ContainerSize(
        val width: Int,
        val height: Int,
        val availableWidth: Int,
        val availableHeight: Int
    )

    /**
     * 计算可用显示区域的尺寸
     * @param rootView 根视图
     * @param bottomControlsHeight 底部控件高度
     * @param statusBarHeight 状态栏高度
     * @param hasPaddingTop 是否已有上边距 padding
     * @return Pair<可用宽度, 可用高度>
     */
    fun calculateAvailableSize(
        rootView: View,
        bottomControlsHeight: Int,
        statusBarHeight: Int = 0,
        hasPaddingTop: Boolean = false
    ): Pair<Int, Int> {
        // 获取根视图的实际测量尺寸，而不是布局参数
        // measuredWidth/measuredHeight 是视图经过 measure() 后的实际尺寸，为 0 时退回 width/height
        val availableWidth = if (rootView.measuredWidth > 0) rootView.measuredWidth else rootView.width
        /**
         * Before the root view is measured or laid out, both values are 0, so the height can end
         * up zero or negative. calculateContainerSize rejects that case by returning null.
         */
        var actualRootHeight = if (rootView.measuredHeight > 0) rootView.measuredHeight else rootView.height

        // 扣除根视图 padding 的影响（如果有的话）
        if (rootView.paddingTop > 0 || rootView.paddingBottom > 0) {
            // Example: height 2000 with paddingTop 80 and paddingBottom 0 becomes 1920.
            actualRootHeight -= (rootView.paddingTop + rootView.paddingBottom)
            LogUtils.d(TAG, "视图有 padding - paddingTop: ${rootView.paddingTop}, " +
                    "paddingBottom: ${rootView.paddingBottom}, 调整后高度: $actualRootHeight")
        }

        /**
         * When hasPaddingTop is true, statusBarHeight is ignored. Example with it false: 1920 -
         * 330 - 60 = 1530.
         */
        val availableHeight = if (hasPaddingTop) {
            // 已设置 padding，根视图已经不包含状态栏，只需要扣除底部按钮
            actualRootHeight - bottomControlsHeight
        } else {
            // 未设置 padding，需要手动扣除状态栏和底部按钮
            actualRootHeight - bottomControlsHeight - statusBarHeight
        }

        /**
         * Logs the raw measured size, not the width/height fallback used above, so it can show 0x0
         * while the result is non-zero.
         */
        LogUtils.d(
            TAG,
            "计算可用尺寸 - 根视图: ${rootView.measuredWidth}x${rootView.measuredHeight}, " +
                    "实际高度: $actualRootHeight, 底部控件高度: $bottomControlsHeight, " +
                    "状态栏高度: $statusBarHeight, 已有paddingTop: $hasPaddingTop, " +
                    "可用尺寸: ${availableWidth}x$availableHeight"
        )

        return Pair(availableWidth, availableHeight)
    }

    /**
     * 计算底部控件的实际高度
     * @param buttonParent 按钮父布局
     * @param resources 资源对象
     * @return 底部控件高度
     */
    fun calculateBottomControlsHeight(buttonParent: ViewGroup?, resources: Resources): Int {
        // 获取按钮区域高度（测量后的高度）
        var bottomControlsHeight = 0

        // The safe call makes a null or non-visible parent leave the height at 0, which then falls
        // through to the estimate below.
        if (buttonParent?.visibility == View.VISIBLE) {
            bottomControlsHeight = if (buttonParent.measuredHeight > 0) {
                buttonParent.measuredHeight
            } else {
                // 测量值为0时先记为0，后面使用估算值
                0
            }
            LogUtils.d(TAG, "按钮区域高度: $bottomControlsHeight")
        }

        // 如果获取不到实际高度，使用默认估算值（120dp）
        if (bottomControlsHeight == 0) {
            // Converts 120dp to pixels, truncating. Example: density 2.75 gives 330.
            bottomControlsHeight = (120 * resources.displayMetrics.density).toInt()
            LogUtils.d(TAG, "使用估算的底部控件高度: $bottomControlsHeight")
        }

        return bottomControlsHeight
    }

    /**
     * 计算容器尺寸
     * @param loadRtcData RTC 加载数据
     * @param availableWidth 可用宽度
     * @param availableHeight 可用高度
     * @return 容器尺寸对象
     */
    fun calculateContainerSize(
        loadRtcData: RtcMessageBean.LoadRtc,
        availableWidth: Int,
        availableHeight: Int
    ): ContainerSize? {
        // 计算容器尺寸，根据视频宽高比和显示区域自适应
        // 视频有width/height，表示原始分辨率（如720x1280或1280x720）
        val videoWidth = loadRtcData.width
        val videoHeight = loadRtcData.height

        // Returning null tells the caller not to size the container. These checks also keep the
        // ratio divisions below from dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0) {
            LogUtils.w(TAG, "视频尺寸无效 - videoWidth: $videoWidth, videoHeight: $videoHeight")
            return null
        }

        if (availableWidth <= 0 || availableHeight <= 0) {
            LogUtils.w(TAG, "可用尺寸无效 - availableWidth: $availableWidth, availableHeight: $availableHeight")
            return null
        }

        // 计算视频的宽高比（宽/高）
        val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
        // 计算可用区域的宽高比
        val availableAspectRatio = availableWidth.toFloat() / availableHeight.toFloat()

        LogUtils.d(TAG, "视频宽高比: $videoAspectRatio, 可用区域宽高比: $availableAspectRatio")

        val containerWidth: Int
        val containerHeight: Int

        // 根据宽高比决定填满哪个方向
        val isPortraitScreen = availableHeight > availableWidth
        // isPortraitScreen and isVertical are only logged; they do not affect the chosen size.
        LogUtils.d(TAG, "屏幕方向: ${if (isPortraitScreen) "竖屏" else "横屏"}, 视频方向: ${if (loadRtcData.isVertical) "竖屏" else "横屏"}")

        // This fits the video inside the area without cropping, so neither side exceeds the
        // available size. Example with available 1080x1530 (ratio about 0.706): a 1280x720 video
        // (ratio 1.778) fills the width, giving 1080x607. A 720x1280 video (ratio 0.5625) fills
        // the height, giving 860x1530. Equal ratios take the height branch.
        if (videoAspectRatio > availableAspectRatio) {
            // 视频更宽 -> 填满宽度，高度按比例缩放
            containerWidth = availableWidth
            containerHeight = (availableWidth / videoAspectRatio).toInt()
            LogUtils.d(TAG, "宽度铺满模式 - 宽度: $containerWidth, 高度: $containerHeight (视频宽高比: $videoAspectRatio > 可用区域宽高比: $availableAspectRatio)")
        } else {
            // 视频更高或相等 -> 填满高度，宽度按比例缩放
            containerHeight = availableHeight
            containerWidth = (availableHeight * videoAspectRatio).toInt()
            LogUtils.d(TAG, "高度铺满模式 - 宽度: $containerWidth, 高度: $containerHeight (视频宽高比: $videoAspectRatio <= 可用区域宽高比: $availableAspectRatio)")
        }

        LogUtils.d(TAG, "容器尺寸计算完成 - 容器: ${containerWidth}x${containerHeight}, " +
                "视频: ${videoWidth}x$videoHeight, " +
                "容器宽高比: ${containerWidth.toFloat() / containerHeight.toFloat()}, " +
                "视频宽高比: $videoAspectRatio")

        // The available size is carried along with the container size in the result.
        return ContainerSize(containerWidth, containerHeight, availableWidth, availableHeight)
    }

    /**
     * 应用容器尺寸到布局参数
     * @param containerLayoutParams 容器布局参数
     * @param containerSize 容器尺寸
     */
    fun applyContainerSize(
        containerLayoutParams: RelativeLayout.LayoutParams,
        containerSize: ContainerSize
    ) {
        // 设置容器尺寸，让 RelativeLayout 在父容器中居中
        containerLayoutParams.width = containerSize.width
        containerLayoutParams.height = containerSize.height
        // Only the params object is mutated. The change takes effect once the view is laid out
        // again, for example after setLayoutParams or requestLayout.
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    }
}
