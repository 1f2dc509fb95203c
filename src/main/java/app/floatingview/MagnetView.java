/*
 * A FrameLayout the user can drag anywhere within its parent, which glides to the nearer side edge
 * when released. ACTION_DOWN records the start positions and the parent-based maxX. ACTION_MOVE
 * shifts the view by the finger's offset on the raw screen. ACTION_UP snaps the view to an edge
 * and, if the press was short, reports a click to the listener. Turning to landscape saves Y so
 * the next snap in portrait can restore it.
 */
package app.floatingview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.floatingview.util.SdkInitializer;

/**
 * 边缘悬浮封装View
 *
 */

public class MagnetView extends FrameLayout {

    /**
     * The rightmost X that keeps the view inside its parent. It is recomputed on ACTION_DOWN and
     * after a rotation, and is 0 before that.
     */
    public int maxX;
    /**
     * A press released within 150 ms counts as a click, however far the finger moved.
     */
    private static final long CLICK_MILLS_LIMIT = 150;
    public long lastTouchTime;
    public MagnetViewListener listener;
    /**
     * 0 means no Y is saved, so a saved Y of exactly 0 is never restored.
     */
    public float savedY;
    public boolean isLeft = true;
    /**
     * Where the view and the touch were at ACTION_DOWN; a drag moves the view by the touch's
     * offset from there.
     */
    public float originX;
    public float originY;
    public float originRawX;
    public float originRawY;

    public MagnetView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public MagnetView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initView();
    }

    public void setMagnetViewListener(MagnetViewListener magnetViewListener) {
        this.listener = magnetViewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recordTouch(event);
                updateMaxX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are relative to the screen and don't change as the view moves,
                // so the offset from the DOWN point stays stable while the view follows the
                // finger.
                setX(originX + event.getRawX() - originRawX);
                setY(originY + event.getRawY() - originRawY);
                break;
            case MotionEvent.ACTION_UP:
                // savedY is cleared first, so a plain drag keeps the released Y instead of jumping
                // back to a saved landscape position.
                resetSavedY();
                snapToEdge();
                if (isClickGesture()) {
                    notifyListener();
                }
                break;
        }
        // Returning true for ACTION_DOWN is what keeps MOVE and UP events coming to this view.
        return true;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onMagnetClick(MagnetView.this);
        }
    }

    public final void initView() {
        SdkInitializer.init(getContext());
        setClickable(true);
    }

    public final void recordTouch(MotionEvent event) {
        originX = getX();
        originY = getY();
        originRawX = event.getRawX();
        originRawY = event.getRawY();

        lastTouchTime = System.currentTimeMillis();
    }

    public boolean isClickGesture() {
        return System.currentTimeMillis() - lastTouchTime < CLICK_MILLS_LIMIT;
    }

    /**
     * 更新最大X位置
     */
    public void updateMaxX() {
        ViewGroup parentView = (ViewGroup) getParent();
        if (parentView != null) {
            int parentViewWidth = parentView.getWidth();
            // Example: a parent 1080 wide and a view 200 wide give maxX = 880.
            maxX = parentViewWidth - getWidth();
        }
    }

    /**
     * 吸边操作
     */
    public void snapToEdge() {
        boolean left = checkIsLeft();
        animateTo(left, false);
    }

    /**
     * 计算吸边的目标位置
     *
     * @param left 是否靠左吸边
     */
    public void animateTo(boolean left, boolean isLandscape) {
        // A 13 px gap is kept from either edge. With maxX = 880 the right target is 867.
        float targetX = left ? 13 : maxX - 13;
        float targetY = getY();
        // In landscape the current Y is kept. In portrait a saved Y is used once and then cleared.
        if (!isLandscape && savedY != 0) {
            targetY = savedY;
            resetSavedY();
        }
        animate().setDuration(300).x(targetX).y(targetY).start();
    }

    /**
     * 判断是否在左侧
     */
    public boolean checkIsLeft() {
        float moveX = getX();
        // The view's left edge is compared with half of maxX, using integer division. Example:
        // maxX 880 gives 440, so a view at x = 500 snaps right.
        boolean left = moveX < maxX / 2;
        isLeft = left;
        return isLeft;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getParent() != null) {
            final boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            saveYIfLandscape(isLandscape);
            ((ViewGroup) getParent()).post(new Runnable() {
                @Override
                public void run() {
                    updateMaxX();
                    animateTo(isLeft, isLandscape);
                }
            });
        }
    }

    /**
     * 清除之前保存的Y坐标数据
     */
    public final void resetSavedY() {
        savedY = 0;
    }

    /**
     * 横屏时保存Y坐标以备回到竖屏时状态回滚恢复当前位置
     *
     * @param isLandscape 是否横屏
     */
    public final void saveYIfLandscape(boolean isLandscape) {
        if (isLandscape) {
            savedY = getY();
        }
    }
}
