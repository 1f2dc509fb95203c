package app.floatingview;

/**
 * 边缘悬浮接口
 *
 */

public interface MagnetViewListener {
    /**
     * 悬浮View的点击事件
     *
     * @param magnetView 回调的悬浮View
     */
    void onMagnetClick(MagnetView magnetView);
}
