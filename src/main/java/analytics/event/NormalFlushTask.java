package analytics.event;

import java.util.TimerTask;

/**
 * Timer job: runs the handler's normal-store step first, then dispatches with no single event and
 * state NORMAL.
 */
public class NormalFlushTask extends TimerTask
{

    public final AnalyticsTracker.EventHandler outer;

    public NormalFlushTask(AnalyticsTracker.EventHandler outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        outer.getNormalTask();
        outer.dispatchTask(null, StoreManager.StoreState.NORMAL);
    }
}
