package analytics.event;

import java.util.TimerTask;

/**
 * Timer job: runs the handler's failed-store step first, then dispatches with no single event and
 * state FAILED.
 */
public class FailedFlushTask extends TimerTask
{

    public final AnalyticsTracker.EventHandler outer;

    public FailedFlushTask(AnalyticsTracker.EventHandler outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        outer.getFailedTask();
        outer.dispatchTask(null, StoreManager.StoreState.FAILED);
    }
}
