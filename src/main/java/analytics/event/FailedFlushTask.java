/*
 * Timer task whose every run asks the event handler to refill failed events and then dispatches
 * under the FAILED state.
 */
package analytics.event;

import java.util.TimerTask;

public class FailedFlushTask extends TimerTask
{

    public final AnalyticsTracker.EventHandler handler;

    public FailedFlushTask(AnalyticsTracker.EventHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        handler.refillFailedEvents();
        handler.dispatchTask(null, StoreManager.StoreState.FAILED);
    }
}
