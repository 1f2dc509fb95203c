/*
 * Timer task whose every run asks the event handler to refill normal events and then dispatches
 * under the NORMAL state.
 */
package analytics.event;

import java.util.TimerTask;

public class NormalFlushTask extends TimerTask
{

    public final AnalyticsTracker.EventHandler handler;

    public NormalFlushTask(AnalyticsTracker.EventHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        handler.refillNormalEvents();
        handler.dispatchTask(null, StoreManager.StoreState.NORMAL);
    }
}
