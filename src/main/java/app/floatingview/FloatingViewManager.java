/*
 * Keeps a single floating log panel for the process and places it in an activity's content frame.
 * The container is held only through a WeakReference, and the view is built once with the same
 * layout params for every activity. attach builds the panel but adds it only if a container was
 * recorded first, so attachToActivity or attachToContainer should run before attach for the panel
 * to appear at creation. Adding the panel also registers a keyboard listener that swaps its layout
 * params, lifting it above the soft keyboard while shown and returning it to the bottom-left when
 * hidden.
 */
package app.floatingview;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.floatingview.util.AppContextHolder;
import app.floatingview.util.KeyboardObserver.KeyboardHeightListener;
import app.floatingview.util.KeyboardObserver;

import com.tordevel.sitesdk.R;

import java.lang.ref.WeakReference;

/**
 * 用来管理当前打印日志悬浮View加入到哪个Activity中
 *
 */

public class FloatingViewManager implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so
     * another thread never sees a partly built manager.
     */
    public static volatile FloatingViewManager instance;
    /**
     * Stays null until createFloatingView runs. While it is null, attachToContainer only records
     * the container.
     */
    public MagnetView floatingView;
    /**
     * The container the panel is added to. getContainer returns null when this is unset or the
     * container has been collected.
     */
    public WeakReference<FrameLayout> parentRef;
    @LayoutRes
    public int layoutResId = R.layout.en_floating_view;

    /**
     * These params are applied when the view is created. setDefaultParams replaces them, and the
     * keyboard callbacks call it too.
     */
    public ViewGroup.LayoutParams defaultParams = createDefaultParams();
    /**
     * The last params chosen by the keyboard listener. The view itself is updated through
     * setDefaultParams.
     */
    public ViewGroup.LayoutParams currentParams = null;

    public static FloatingViewManager getInstance() {
        if (instance == null) {
            synchronized (FloatingViewManager.class) {
                if (instance == null) {
                    instance = new FloatingViewManager();
                }
            }
        }
        return instance;
    }

    public FloatingViewManager attach(Activity activity) {
        createFloatingView(activity);
        return this;
    }

    public FloatingViewManager attachToActivity(Activity activity) {
        attachToContainer(getDecorContainer(activity));
        return this;
    }

    /**
     * With no view yet, or a null container, this only records the container, so a later
     * addFloatingView adds the view there. A view already in this container is left as it is. A
     * view in another parent is removed first, because a View can have only one parent and addView
     * throws otherwise.
     */
    public FloatingViewManager attachToContainer(FrameLayout container) {
        if (container == null || floatingView == null) {
            parentRef = new WeakReference<>(container);
            return this;
        }

        if (floatingView.getParent() == container) {
            return this;
        }

        if (floatingView.getParent() != null) {
            ((ViewGroup) floatingView.getParent()).removeView(floatingView);
        }

        parentRef = new WeakReference<>(container);
        container.addView(floatingView);
        return this;
    }

    /**
     * 设置浮动悬浮View的默认位置，全局位置有效
     */
    public FloatingViewManager setDefaultParams(ViewGroup.LayoutParams params) {
        // Stored params also affect a view created later, and an attached view is laid out with
        // them at once.
        defaultParams = params;
        if (floatingView != null) {
            floatingView.setLayoutParams(params);
        }
        return this;
    }

    public void onGlobalLayout() {
    }

    /**
     * 调用AddView将日志显示的悬浮View加入当前页面，确保在主线程调用
     */
    public final void createFloatingView(Activity activity) {
        // The lock stops two callers from each building a view. The null check turns repeat calls
        // into no-ops, so layoutResId and defaultParams matter only on the first call.
        synchronized (this) {
            if (floatingView == null) {
                // The view is inflated with the context from AppContextHolder.get(), not with the
                // activity. The activity is only passed on to the keyboard observer.
                LogFloatingView logFloatingView = new LogFloatingView(AppContextHolder.get(), layoutResId);
                this.floatingView = logFloatingView;
                floatingView.setLayoutParams(defaultParams);
                addFloatingView(logFloatingView, activity);
            }
        }
    }

    /**
     * 在当前页面添加悬浮的View
     *
     * @param floatingView 悬浮的View
     * @param activity     当前Activity
     */
    public final void addFloatingView(View floatingView, Activity activity) {
        // Without a recorded container the view stays detached and no keyboard listener is
        // registered. A later attachToContainer still adds the view, but without keyboard
        // tracking.
        if (getContainer() == null) {
            return;
        }
        //键盘监听操作
        KeyboardObserver.observe(activity, new KeyboardHeightListener() {
            @Override
            public void onKeyboardShown(int height) {
                // Example: a keyboard height of 700 gives START|BOTTOM params with a bottom margin
                // of 700, which lifts the view clear of the keyboard.
                currentParams = createBottomMarginParams(height);
                setDefaultParams(currentParams);
            }

            @Override
            public void onKeyboardHidden(int height) {
                // Fresh params are built here because defaultParams was overwritten with the
                // margin params when the keyboard was shown.
                currentParams = createDefaultParams();
                setDefaultParams(currentParams);
            }
        });
        getContainer().addView(floatingView);
    }

    public final FrameLayout getContainer() {
        if (parentRef == null) {
            return null;
        }
        return parentRef.get();
    }

    /**
     * 创建默认的根布局的LayoutParams
     *
     * @return LayoutParams
     */
    public final FrameLayout.LayoutParams createDefaultParams() {
        // WRAP_CONTENT in both directions with START|BOTTOM gravity pins the view to the bottom
        // start corner of the FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.BOTTOM;
        return params;
    }

    /**
     * 默认底部坐标随软键盘高度变化的LayoutParams
     */
    public final FrameLayout.LayoutParams createBottomMarginParams(int bottomMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.BOTTOM;
        // topMargin is still 0 on a new params object, so in effect only the bottom margin is set.
        params.setMargins(0, params.topMargin, 0, bottomMargin);
        return params;
    }

    /**
     * 传入Activity类，寻找出内容根布局
     *
     * @param activity Activity
     */
    public final FrameLayout getDecorContainer(Activity activity) {
        // A null result makes attachToContainer store an empty reference, so getContainer later
        // returns null.
        if (activity == null) {
            return null;
        }
        try {
            Window window = activity.getWindow();
            // This also adds FLAG_FULLSCREEN to the activity's window before the content frame is
            // looked up.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // android.R.id.content is the frame that holds the activity's own layout. Any
            // exception here, including a failed cast, yields null.
            return (FrameLayout) window.getDecorView().findViewById(android.R.id.content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
