/*
 * Collects analytics events on a dedicated looper thread, turns each into a URL-encoded query
 * string and posts it to the channel's endpoint, keeping unsent events in a NORMAL and a FAILED
 * store. trackEvent and flush post messages to EventHandler, whose handleMessage either builds and
 * saves a new event or reloads both stores and schedules the two timers. Every message first takes
 * a ReentrantLock that the building thread locked in the EventHandler constructor, so nothing is
 * handled until release runs on that thread. Uploads run on UploadTask threads, each over a copy
 * of at most 30 events of one state, and the normalRunning or failedRunning count keeps a second
 * task of that state from starting until every event of the batch has freed its slot. An event
 * whose post fails moves from NORMAL to FAILED, where a '#'-separated life string of first time,
 * expiry time and retry count decides retries and drops, while a separate thread started at
 * construction posts the one-off init event.
 */
package analytics.event;

import app.api.EventReporter;
import app.sdk.core.config.ChannelManager;
import app.sdk.config.model.Argument;
import app.sdk.config.model.ArgumentRegistry;
import analytics.event.StoreManager.StoreState;
import app.sdk.core.params.ClientId;
import app.sdk.init.DeviceInfo;
import app.tracking.ActiveEventReporter;
import app.tracking.NetworkClient;
import app.tracking.PermissionChecker;
import app.tracking.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.tordevel.sitesdk.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Names the built-in events; JICEAPPSTART prints as "init", the same name buildEventData tests
     * to decide which inst value to add.
     */
    public enum SystemEvent {
        JICEAPPSTART("init");
        private String value;

        SystemEvent(String obj) {
            value = obj;
        }

        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Stays null if the constructor fails before it is built; trackEvent and flush then throw on
     * it and only log.
     */
    public EventHandler handler;
    /**
     * Shared instances from getInstance: storage keeps the key, channel and activation state,
     * eventStore keeps the events of both states.
     */
    public ConfigStore storage = null;
    public StoreManager eventStore = null;
    public String appKey;

    public AnalyticsTracker(Context context, String appkey, String channelId) {
        try {
            appKey = appkey;

            storage = ConfigStore.getInstance(context);
            eventStore = StoreManager.getInstance(context);
            storage.saveAppKey(appkey);

            // A channel saved earlier wins: channelId is stored only when none is saved yet and is
            // ignored otherwise. Example: saved "a" and argument "b" give channel "a".
            String oldCh = storage.getChannelId();
            if ((TextUtils.isEmpty(oldCh))) {
                if (!TextUtils.isEmpty(channelId)) {
                    storage.saveChannelId(channelId);
                    ChannelManager.setChannelId(channelId);
                }
            } else {
                ChannelManager.setChannelId(oldCh);
            }

            // EventHandler's constructor runs on the calling thread, so that thread becomes the
            // owner of the gate lock and also starts activation.
            HandlerThread handlerthread = new HandlerThread(AnalyticsTracker.class.getCanonicalName());
            handlerthread.setPriority(Thread.MAX_PRIORITY);
            handlerthread.start();
            DeviceInfo.getAdid(context);
            handler = new EventHandler(context, handlerthread.getLooper());
        } catch (Throwable excep) {
            Logger.printThrowable(excep);
        }
    }

    /**
     * Releases the handler's gate lock, if this thread still holds it, before queuing the flush,
     * so the queued load can take the lock in handleMessage.
     */
    public void flush() {
        try{
            // If this thread is not the one that built the tracker, release does nothing and the
            // flush message waits on the looper until that thread releases the lock.
            handler.release();
            Message message = handler.obtainMessage(EventHandler.MSG_FLUSH_EVENT);
            handler.sendMessage(message);
        }catch (Throwable throwable){
            Logger.printThrowable(throwable);
        }
    }

    public void trackEvent(Bundle data) {
        try{
            // The Bundle is read later, in handleEvent on the looper thread, so changes made to it
            // after this call can still show up.
            Message message = handler.obtainMessage(EventHandler.MSG_TRACK_EVENT);
            message.obj = data;
            handler.sendMessage(message);
        }
        catch (Throwable throwable){
            Logger.printThrowable(throwable);
        }
    }

    /**
     * Runs on the tracker's looper and owns the in-memory queues, running counts, timers and gate
     * lock that its UploadTask threads also update.
     */
    public class EventHandler extends Handler {

        /**
         * Uploads one batch on its own thread: NORMAL events are posted directly, FAILED ones go
         * through checkExpiry first. The batch is a copy, so removals from normalEvents and
         * failedEvents during the upload do not disturb the loop.
         */
        public class UploadTask extends Thread {

            /**
             * Guards run and uploadEvent; it is new per task, so it keeps one task's steps in
             * order but does not keep two tasks apart.
             */
            public Object lock = null;
            public boolean cancelled = false;
            public final StoreState sendState;
            public final List<Pair<String, String>> events;

            /**
             * Sets the running count of its state to the batch size, which dispatchTask reads to
             * refuse a second task; e.g. a 30-event NORMAL batch sets normalRunning to 30 and each
             * processed event takes one off.
             */
            public UploadTask(StoreState state, final List<Pair<String, String>> eventlist) {
                this.sendState = state;
                this.events = eventlist;
                int count = eventlist.size();
                if(state == StoreState.NORMAL){
                    normalRunning = count;
                }else{
                    failedRunning = count;
                }
                this.cancelled = false;
                lock = new Object();
            }

            /**
             * Overridden so that any call cancels the task: it sets cancelled, empties the batch
             * so run's loop ends, and zeroes both running counts, including those of a task of the
             * other state.
             */
            @Override
            public boolean isInterrupted() {
                cancelled = true;
                events.clear();
                resetCounts();
                return super.isInterrupted();
            }

            /**
             * Walks the batch in order under the task's lock, checking cancelled before each
             * event; a Throwable that escapes ends the loop and leaves the slots of the events not
             * yet processed in place.
             */
            public void run() {
                try{
                    synchronized (lock) {
                        for (int i = 0; i < events.size(); i++) {
                            Pair<String, String> event = events.get(i);
                            // A cancel between events zeroes both counts and leaves the rest of
                            // the batch in the shared lists and store for a later task.
                            if (cancelled) {
                                resetCounts();
                                return;
                            }
                            if (sendState == StoreState.NORMAL) {
                                uploadEvent(event);
                            } else {
                                checkExpiry(event);
                            }
                        }
                    }
                }catch (Throwable throwable){
                    Logger.printThrowable(throwable);
                }
            }

            /**
             * Frees one slot in the count of the task's state; each path of uploadEvent and
             * checkExpiry calls it once per event, so the count reaches 0 at the end of a batch.
             * After a reset the count can go below 0, which dispatchTask treats like 0.
             */
            public final void releaseRunningSlot() {
                if (sendState == StoreState.NORMAL) {
                    normalRunning --;
                } else {
                    failedRunning --;
                }
            }

            public final void resetCounts(){
                normalRunning = 0;
                failedRunning = 0;
            }

            /**
             * Decides the fate of one FAILED event from its life string "first#expiry#count": drop
             * it once its lifetime has passed, upload it while the count is below 10, and at 10 or
             * more hold it until the expiry time, then restart the count at 1 with an expiry at
             * the end of today.
             */
            public final void checkExpiry(Pair<String, String> eventask) {
                try {
                    String eventlife = eventask.second;
                    String[] params = eventlife.split("#");
                    // A missing event or a life string with fewer than three fields is repaired
                    // first: the event is rewritten as a JSON object carrying errormsg and saved
                    // under a fresh time range. If the event data is not JSON text, as with the
                    // query strings from buildEventData, the JSONObject constructor throws and the
                    // catch drops the entry instead.
                    if (TextUtils.isEmpty(eventask.first) || params == null || params.length < 3) {
                        String errormsg;
                        JSONObject jsonEvent = null;
                        try {
                            if (TextUtils.isEmpty(eventask.first)) {
                                jsonEvent = new JSONObject();
                                errormsg = "judgeEventHasExpired event legal format:" + eventask.first;
                            } else {
                                jsonEvent = new JSONObject(eventask.first);
                                errormsg = "judgeEventHasExpired expire legal format:" + eventask.second;
                            }
                            jsonEvent.put("errormsg", errormsg);
                            eventStore.deleteEvent(StoreState.FAILED, eventask.first);
                            failedEvents.remove(eventask);

                            long now = System.currentTimeMillis();
                            eventlife = StringUtils.buildTimeRange(now);
                            eventask = new Pair<String, String>(jsonEvent.toString(), eventlife);
                            eventStore.saveEvent(StoreState.FAILED, jsonEvent.toString(), eventlife);
                            failedEvents.add(eventask);

                            // Re-split so the parse below reads the new time range; if
                            // buildTimeRange gave fewer than three fields, the parse would throw
                            // into the outer catch, which frees the slot.
                            params = eventlife.split("#");
                        } catch (Throwable tb) {
                            Logger.printThrowable(tb);
                            failedEvents.remove(eventask);
                            eventStore.deleteEvent(StoreState.FAILED, eventask.first);
                            releaseRunningSlot();
                            return;
                        }
                    }

                    // A non-numeric field throws NumberFormatException into the outer catch, which
                    // frees the slot but keeps the entry in list and store.
                    final long initime = Long.valueOf(params[0]);
                    final long expiretime = Long.valueOf(params[1]);
                    final int counts = Integer.valueOf(params[2]);

                    long currentime = System.currentTimeMillis();
                    //七天重传
                    long weeklaterfromfirst = initime+1000*60*60*24*7;

                    // The lifetime defaults to 7 days, 604,800,000 ms, which still fits int
                    // arithmetic; a non-null maxDay replaces it with its value in days computed in
                    // long, e.g. "3" gives initime + 259,200,000. An unparsable value is logged
                    // and the 7 days kept.
                    Argument eventLifeArgument = ArgumentRegistry.maxDay;
                    if(eventLifeArgument != null){
                        try {
                            weeklaterfromfirst = initime +  Integer.parseInt(eventLifeArgument.value) * 24L * 60 * 60 * 1000;
                        }catch (Throwable tb){
                            Logger.printThrowable(tb);
                        }
                    }

                    // Past the lifetime the event is deleted from the list and from the store of
                    // the task's state for good, whether it was ever sent or not.
                    if (weeklaterfromfirst <= currentime) {
                        failedEvents.remove(eventask);
                        eventStore.deleteEvent(sendState, eventask.first);
                        releaseRunningSlot();
                        return;
                    }else{
                        //没有过期
                        if(counts<10){
                            // Fewer than 10 failed tries: try again now; uploadEvent raises the
                            // count if this one fails too.
                            uploadEvent(eventask);
                            return;
                        }else{
                            //重传次数达到10次
                            if(currentime<=expiretime){
                                // At 10 or more tries and before the expiry, the event only leaves
                                // memory; its store entry stays, so addStoredEvents can load it
                                // again later.
                                failedEvents.remove(eventask);
                                releaseRunningSlot();
                                return;
                            }else{
                                // After the expiry the retry window restarts with an expiry of
                                // 23:59:59 today in local time, milliseconds kept from now, and a
                                // count of 1. Example: "T#E#10" checked after E becomes "T#<today
                                // 23:59:59>#1" and is sent once more, while T, and so the
                                // lifetime, stays the same.
                                Calendar mCalendar = Calendar.getInstance();
                                int year = mCalendar.get(Calendar.YEAR); //获取年月日
                                int month = mCalendar.get(Calendar.MONTH);
                                int day = mCalendar.get(Calendar.DATE);
                                mCalendar.set(year, month, day, 23, 59, 59);
                                long dayEndTime = mCalendar.getTimeInMillis();  //今天的结束时间

                                StringBuffer newExpire = new StringBuffer();
                                newExpire.append(String.valueOf(initime)).append("#").append(String.valueOf(dayEndTime)).append("#").append("1");

                                eventStore.saveEvent(sendState, eventask.first, newExpire.toString());
                                // The old pair is swapped for the new one because the lists match
                                // pairs on both strings.
                                failedEvents.remove(eventask);

                                Pair<String, String> newTask = new Pair<String,String>(eventask.first,newExpire.toString());
                                failedEvents.add(newTask);
                                uploadEvent(newTask);
                            }
                        }
                    }
                } catch (Throwable tb) {
                    releaseRunningSlot();
                    Logger.printThrowable(tb);
                }
            }

            /**
             * Posts the event data to the channel URL and updates store and list by outcome, then
             * frees one slot in every case, also when the post throws.
             */
            public final synchronized void uploadEvent(final Pair<String, String> eventask) {
                try {
                    synchronized (lock) {
                        String url = ChannelManager.getUrl();
                        ChannelManager.setContext(context);
                        boolean successed = NetworkClient.postJson(url, eventask.first);
                        // On success the event leaves the store and list of its own state and is
                        // handed to ActiveEventReporter.
                        if (successed) {
                            eventStore.deleteEvent(sendState, eventask.first);
                            if(sendState == StoreState.NORMAL){
                                normalEvents.remove(eventask);
                            }else{
                                failedEvents.remove(eventask);
                            }
                            ActiveEventReporter.reportActiveEvent(eventask);
                        } else {
                            // A first failure moves the event, life string unchanged, from the
                            // NORMAL store and list to the FAILED ones, where FAILED batches pick
                            // it up through checkExpiry.
                            if (sendState == StoreState.NORMAL) {
                                eventStore.deleteEvent(StoreState.NORMAL, eventask.first);
                                eventStore.saveEvent(StoreState.FAILED, eventask.first, eventask.second);
                                normalEvents.remove(eventask);
                                failedEvents.add(eventask);
                            } else {
                                // A failed FAILED retry bumps the count: "T#E#3" is saved as
                                // "T#E#4" and replaces the old pair. A count that would pass 10,
                                // or a life string with fewer than three fields, only leaves
                                // memory and the store entry stays as it was.
                                String eventlife = eventask.second;
                                String[] params = eventlife.split("#");
                                if (params != null && params.length > 2) {
                                    int counts = Integer.valueOf(params[2]);
                                    counts += 1;
                                    if (counts <= 10) {
                                        failedEvents.remove(eventask);
                                        StringBuffer newExpire = new StringBuffer();
                                        newExpire.append(params[0]).append("#").append(params[1]).append("#").append(String.valueOf(counts));
                                        eventStore.saveEvent(sendState, eventask.first, newExpire.toString());
                                        Pair<String, String> newTask = new Pair<String,String>(eventask.first,newExpire.toString());
                                        failedEvents.add(newTask);
                                    } else {
                                        failedEvents.remove(eventask);
                                    }
                                } else {
                                    failedEvents.remove(eventask);
                                }
                            }
                        }

                    }
                } catch (Throwable throwable) {
                    // Failures, including a non-numeric count, are only logged; the slot is still
                    // freed below.
                    Logger.e("upload Throwable:" + throwable.getMessage());
                }
                releaseRunningSlot();
            }
        }

        public Context context;
        /**
         * Each call to scheduleTimers adds another pair of repeating tasks to these two timers.
         */
        public Timer normalTimer = null;
        public Timer failedTimer = null;

        /**
         * Queues of events waiting to be sent, as (event data, life string) pairs; synchronized
         * lists because the looper and UploadTask threads both change them.
         */
        public List<Pair<String, String>> normalEvents = null;
        public List<Pair<String, String>> failedEvents = null;

        /**
         * Slots still taken by the running batch of each state; a value above 0 keeps dispatchTask
         * from starting another task of that state.
         */
        public volatile int normalRunning = 0;
        public volatile int failedRunning = 0;

        /**
         * The inst value sent with the built-in init event: "1" once activation finds the app not
         * yet activated, otherwise "0".
         */
        public String instId = "0";
        /**
         * Gate on handleMessage: locked in the constructor by the thread building the handler, so
         * the looper thread waits in handleMessage until that thread calls release.
         */
        public final ReentrantLock lock;

        /**
         * Builds the queues and timers, locks the gate on the calling thread and starts the init
         * thread; the timers get their tasks only later, in loadEvents.
         */
        public EventHandler(final Context context, Looper looper) {
            super(looper);
            this.context = context;

            normalTimer = new Timer();
            if (failedTimer == null) {
                failedTimer = new Timer();
            }

            normalEvents = Collections.synchronizedList(new ArrayList<Pair<String, String>>());
            failedEvents = Collections.synchronizedList(new ArrayList<Pair<String, String>>());
            lock = new ReentrantLock();
            lock.lock();

            activate();
        }

        /**
         * MSG_FLUSH_EVENT leads to loadEvents, MSG_TRACK_EVENT to handleEvent.
         */
        public static final int MSG_FLUSH_EVENT = 0x0100;
        public static final int MSG_TRACK_EVENT = 0x0101;

        /**
         * A call from any thread but the builder, or a second call from it, does nothing, because
         * the lock is then not held by the caller.
         */
        public void release() {
            // Only the first flush, on the thread that built the handler, holds the lock.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        /**
         * Takes the gate for each message, so messages run one at a time and only after release; a
         * Throwable from the work is dropped without logging, finally always unlocks, and unknown
         * codes do nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                lock.lock();
                switch (msg.what) {
                    case MSG_TRACK_EVENT: {
                        Bundle data = (Bundle) msg.obj;
                        handleEvent(data);
                        break;
                    }
                    case MSG_FLUSH_EVENT: {
                        loadEvents();
                        break;
                    }
                }
            } catch (Throwable ex) {
            } finally {
                lock.unlock();
            }
        }

        /**
         * 激活
         */
        public final void activate(){
            try{
                // The monitor on the tracker is held only while the init thread is created and
                // started, not while it runs.
                synchronized (AnalyticsTracker.this) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            SystemEvent event;
                            boolean hasActived;
                            try {
                                // A state other than ACTIVED counts as first launch: instId
                                // becomes "1" so the init event carries inst=1. If reading the
                                // state throws, the thread ends without sending.
                                ConfigStore.ActivationState activationState = storage.getActivationState();
                                if(activationState == ConfigStore.ActivationState.ACTIVED){
                                    event = SystemEvent.JICEAPPSTART;
                                    hasActived = true;
                                }else{
                                    Logger.d("第一次启动");
                                    event = SystemEvent.JICEAPPSTART;
                                    instId = "1";
                                    hasActived = false;
                                }
                            }catch (Throwable tb){
                                Logger.printThrowable(tb);
                                return;
                            }

                            try {
                                // Sets EventReporter.initialized and waits one second before
                                // building the event; an interrupt is only logged and the send
                                // goes on.
                                EventReporter.initialized = true;
                                TimeUnit.SECONDS.sleep(1);
                            } catch (Throwable tb) {
                                Logger.printThrowable(tb);
                            }
                            try {
                                long now = System.currentTimeMillis();
                                String newexpire = StringUtils.buildTimeRange(now);
                                String eventname = event.toString();
                                String sysEvent = "";

                                // Properties are attached only when sProperties holds exactly four
                                // keys, and sProperties is reset to an empty object in either
                                // case.
                                if(EventReporter.sProperties!=null && EventReporter.sProperties.length()==4){
                                    sysEvent = buildEventData(eventname, EventReporter.sProperties.toString(), true, "0");
                                }else{
                                    sysEvent = buildEventData(eventname, null, true, "0");
                                }

                                EventReporter.sProperties = new JSONObject();

                                // An empty result, e.g. from an invalid site id, sends nothing and
                                // leaves the activation state unchanged.
                                if(!TextUtils.isEmpty(sysEvent)){
                                    Pair<String, String> activeEvent = new Pair<String, String>(sysEvent, newexpire);
                                    String url = ChannelManager.getUrl();
                                    ChannelManager.setContext(context);
                                    // Posted at once, outside the UploadTask batches; on failure
                                    // it goes only to the FAILED store, not into failedEvents, so
                                    // it reaches the queue when that store is loaded again. The
                                    // app is marked ACTIVED whether the post worked or not.
                                    boolean successed = NetworkClient.postJson(url, activeEvent.first);
                                    if (successed) {
                                        ActiveEventReporter.reportActiveEvent(activeEvent);
                                    }

                                    if(!successed){
                                        eventStore.saveEvent(StoreState.FAILED, activeEvent.first, activeEvent.second);
                                    }
                                    if(!hasActived){
                                        storage.setActivationState(ConfigStore.ActivationState.ACTIVED);
                                    }
                                }
                            }catch (Throwable tb){
                                Logger.printThrowable(tb);
                            }
                        }
                    }  ).start();
                }
            }catch (Throwable throwable){
                Logger.printThrowable(throwable);
            }

        }

        public final void scheduleTimers() {
            try {
                // The NORMAL task starts after 1 s and the FAILED one after 3 s, both repeating
                // every 15 s; an exception, such as from a cancelled timer, is only logged.
                normalTimer.schedule(new NormalFlushTask(this), 1000, 1000 * 15);
                failedTimer.schedule(new FailedFlushTask(this), 1000 * 3, 1000 * 15);
            } catch (Throwable e) {
                Logger.printThrowable(e);
            }
        }

        /**
         * The timers' step on each store: an empty in-memory list is filled from its store, so
         * events saved while nothing was loaded are sent too.
         */
        public final void refillNormalEvents() {
            if (normalEvents.isEmpty()) {
                addStoredEvents(StoreState.NORMAL, normalEvents);
            }
        }

        public final void refillFailedEvents() {
            if (failedEvents.isEmpty()) {
                addStoredEvents(StoreState.FAILED, failedEvents);
            }
        }

        /**
         * Adds each event kept in the store of that state to events, unless events already holds it.
         */
        public final void addStoredEvents(StoreState state, List<Pair<String, String>> events) {
            try {
                // Pair equality compares both the event data and the life string, so a stored
                // event whose life string differs from the copy in memory is added as a second
                // pair.
                Map<String, String> stored = eventStore.getAllEvents(state);
                if (stored != null) {
                    for (Map.Entry<String, String> item : stored.entrySet()) {
                        Pair<String, String> event = new Pair<String, String>(item.getKey(), item.getValue());
                        if (!events.contains(event)) {
                            events.add(event);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.printThrowable(e);
            }
        }

        /**
         * Starts one UploadTask for the given state when a new batch may run; synchronized on the
         * class so two callers cannot both pass the running-count check. The new task goes only
         * into the parameter and is not returned to the caller.
         */
        public final void dispatchTask(UploadTask eventTask, StoreState eventstate) {
            synchronized (EventHandler.class) {
                // A non-null task that has not TERMINATED stops the call: the three tests together
                // come down to getState() != TERMINATED, since NEW and all alive states are
                // non-terminated.
                if (eventTask != null && (eventTask.getState() == Thread.State.NEW || eventTask.isAlive() || eventTask.getState() != Thread.State.TERMINATED)) {
                    return;
                }
                // With no network nothing starts and the events stay queued for a later call.
                if (!NetworkClient.isNetworkConnected(context)) {
                    return;
                }
                ChannelManager.prepareEnvironment();

                // wifi only
                boolean isUploadWifiOnly = false;
                if (isUploadWifiOnly) {
                    boolean isWifiOn = PermissionChecker.isWifiConnected(context);
                    if (!isWifiOn) {
                        return;
                    }
                }
                // A state with no queued events, or with slots still held by its running batch,
                // starts nothing; e.g. normalRunning of 5 after 25 of 30 events means the NORMAL
                // batch is still in progress.
                if (eventstate == StoreState.NORMAL) {
                    if (normalEvents.isEmpty()) {
                        return;
                    } else {
                        if (normalRunning > 0) {
                            return;
                        }
                    }
                } else {
                    if (failedEvents.isEmpty()) {
                        return;
                    } else {
                        if (failedRunning > 0) {
                            return;
                        }
                    }
                }
                // The task gets a copy of at most 30 events; the rest wait for a later dispatch
                // after this batch has freed its slots.
                try {
                    List<Pair<String, String>> eventlist = null;
                    if(eventstate == StoreState.NORMAL){
                        eventlist = limitEvents(this.normalEvents);
                    }else{
                        eventlist = limitEvents(this.failedEvents);
                    }
                    eventTask = new UploadTask(eventstate, eventlist);
                    eventTask.start();
                } catch (Throwable throwable) {
                    Logger.printThrowable(throwable);
                }

            }
        }

        /**
         * Copies the first 30 events, or all if fewer, into a new list; e.g. 45 queued gives items
         * 0 to 29. A null input makes the copy throw, which is logged and null is returned.
         */
        public final List<Pair<String, String>> limitEvents(final List<Pair<String, String>> allevents){
            List<Pair<String, String>> eventlist = null;
            try{
                if(allevents!=null && allevents.size()>30){
                    eventlist = new ArrayList<Pair<String, String>>(allevents.subList(0,30));
                }else{
                    eventlist = new ArrayList<Pair<String, String>>(allevents);
                }
            }catch (Throwable throwable){
                Logger.printThrowable(throwable);
            }
            return eventlist;
        }

        /**
         * Reads t, eventlabel and eventtype, builds the event and queues it in the NORMAL store
         * and list under a fresh life string, then tries a NORMAL upload. A missing eventlabel
         * defaults to "defaultlabel", which buildEventData cannot parse as JSON, so the result is
         * empty and nothing is queued; the dispatch still runs for events already waiting.
         */
        public final void handleEvent(Bundle data) {
            try {
                String eventname = data.getString("t", "");
                String eventlabel = data.getString("eventlabel", "defaultlabel");
                String eventtype = data.getString("eventtype", "");
                String ctmevent = buildEventData(eventname, eventlabel, false, eventtype);
                long now = System.currentTimeMillis();
                String eventlife = StringUtils.buildTimeRange(now);
                if(!TextUtils.isEmpty(ctmevent)){
                    eventStore.saveEvent(StoreState.NORMAL, ctmevent, eventlife);
                    normalEvents.add(new Pair<String, String>(ctmevent, eventlife));
                }
                dispatchTask(null, StoreState.NORMAL);
            } catch (Throwable e) {
            }
        }

        /**
         * Loads stored events into the lists on every flush and then arms the timers. Entries
         * already in memory are not added again.
         */
        public final void loadEvents() {
            addStoredEvents(StoreState.NORMAL, normalEvents);
            addStoredEvents(StoreState.FAILED, failedEvents);
            scheduleTimers();
        }

        /**
         * Builds the event as a URL-encoded query string in a fixed field order: tid, t, inst, lt,
         * dt, ni, device and app fields, type-dependent custom fields, then z and sdkv. Returns ""
         * for an invalid site id; if a step throws, the outer catch returns the fields appended so
         * far.
         */
        public final String buildEventData(final String eventname, final String eventlabel, final boolean isSysEvent, String eventtype) {
            JSONObject json = null;
            StringBuffer eventdata = new StringBuffer();
            try {
                // Parsed first, so a label that is not a JSON object ends the method before any
                // field is appended and yields "".
                if (!TextUtils.isEmpty(eventlabel)) {
                    json = new JSONObject(eventlabel);
                }
                String channelId = ChannelManager.getChannelId();

                //0.站点ID
                if (DeviceInfo.isValidSiteId(appKey)) {
                    // An id with a hyphen is sent as is, otherwise prefixed with dc-; e.g. abc
                    // becomes tid=dc-abc.
                    if (appKey.contains("-")) {
                        eventdata.append("tid").append("=").append(StringUtils.urlEncode("" + appKey));
                    } else {
                        eventdata.append("tid").append("=").append(StringUtils.urlEncode("dc-" + appKey + "").trim());
                    }
                } else {
                    Logger.e("站点ID非法，请检查输入的ID是否正确！");
                    return "";
                }

                //1.事件标签
                if ("init".equals(eventname) && !isSysEvent) {
                    // A custom event named init always sends inst=0, while the built-in init event
                    // sends instId below; other names send no inst.
                    eventdata.append("&").append("t").append("=").append(StringUtils.urlEncode(eventname)).append("&").append("inst").append("=").append(StringUtils.urlEncode("0"));
                } else {
                    eventdata.append("&").append("t").append("=").append(StringUtils.urlEncode(eventname));
                }

                if (isSysEvent && eventname.equals(SystemEvent.JICEAPPSTART.toString())) {
                    eventdata.append("&").append("inst").append("=").append(StringUtils.urlEncode(instId));
                }

                //2.埋点方式（固定为3）
                eventdata.append("&").append("lt").append("=").append(StringUtils.urlEncode("3"));

                //3.屏幕标题
                if (json != null && !TextUtils.isEmpty(json.toString())) {
                    String dt = json.optString("dt");
                    if (!TextUtils.isEmpty(dt)) {
                        eventdata.append("&").append("dt").append("=").append(StringUtils.urlEncode(dt));
                    }
                }
                // ni is 0 only for the names pageview and event, and 1 for all others, the init
                // event included.
                if("pageview".equals(eventname)||"event".equals(eventname)){
                    eventdata.append("&").append("ni").append("=").append(StringUtils.urlEncode("0"));
                }else{
                    eventdata.append("&").append("ni").append("=").append(StringUtils.urlEncode("1"));
                }
                //4.屏幕分辨率
                eventdata.append("&").append("sr").append("=").append(StringUtils.urlEncode(DeviceInfo.getScreenResolution(context)));
                //5.语言
                eventdata.append("&").append("ul").append("=").append(StringUtils.urlEncode(DeviceInfo.getUserLanguage() + ""));
                //6.IMEI
                String imei = DeviceInfo.getImei(context);
                if (!TextUtils.isEmpty(imei)) {
                    // IMEI is left out only when the remote config entry exists and is marked not
                    // required; with no entry it is sent.
                    if (ArgumentRegistry.imei != null && !ArgumentRegistry.imei.required) {
                        Logger.d("远程配置：IMEI是否上传:" + ArgumentRegistry.imei.required);
                    } else {
                        eventdata.append("&").append("imei").append("=").append(StringUtils.urlEncode(imei));
                    }
                }
                //7.ADID
                try {
                    String adid = DeviceInfo.getAdid(context);
                    if (!TextUtils.isEmpty(adid)) {
                        // Same rule as IMEI; a lookup that throws is logged and only this field is
                        // skipped.
                        if (ArgumentRegistry.adid != null && !ArgumentRegistry.adid.required) {
                        } else {
                            eventdata.append("&").append("adid").append("=").append(StringUtils.urlEncode(adid));
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.d("ADID拼接数据异常:" + throwable.getMessage());
                }
                //8.OAID
                try {
                    String oaid = DeviceInfo.getOaid(context);
                    if (!TextUtils.isEmpty(oaid)) {
                        if (ArgumentRegistry.oaid != null && !ArgumentRegistry.oaid.required) {
                        } else {
                            eventdata.append("&").append("oaid").append("=").append(StringUtils.urlEncode(oaid));
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.d("OAID拼接数据异常:" + throwable.getMessage());
                }
                // 9. ClientId
                String clientId = ClientId.getClientId(context);
                if (!TextUtils.isEmpty(clientId)) {
                    eventdata.append("&").append("cid").append("=").append(StringUtils.urlEncode(clientId));
                }

                // 10.pkid参数上报
                if (!TextUtils.isEmpty(channelId)) {
                    eventdata.append("&").append("pkid").append("=").append(StringUtils.urlEncode(channelId));
                }
                // 11.brand，品牌
                String brand = DeviceInfo.getBrand();
                if (!TextUtils.isEmpty(brand)) {
                    eventdata.append("&").append("brand").append("=").append(StringUtils.urlEncode(brand));
                }
                // 12.mdm，设备型号
                String model = DeviceInfo.getModel();
                if (!TextUtils.isEmpty(model)) {
                    eventdata.append("&").append("mdm").append("=").append(StringUtils.urlEncode(model));
                }
                // 13.appv，应用版本
                String appv = DeviceInfo.getAppVersion(context);
                if (!TextUtils.isEmpty(appv)) {
                    eventdata.append("&").append("appv").append("=").append(StringUtils.urlEncode(appv));
                }
                // 14.mo，移动操作系统
                String mo = "android";
                if (!TextUtils.isEmpty(mo)) {
                    eventdata.append("&").append("mo").append("=").append(StringUtils.urlEncode(mo));
                }
                // 15.mov，移动操作系统版本
                String mov = DeviceInfo.getOsVersion();
                if (!TextUtils.isEmpty(mov)) {
                    eventdata.append("&").append("mov").append("=").append(StringUtils.urlEncode(mov));
                }
                // 16.net，网络类型
                String net = DeviceInfo.getNetworkType(context);
                if (!TextUtils.isEmpty(net)) {
                    eventdata.append("&").append("net").append("=").append(StringUtils.urlEncode(net));
                }

                // Custom fields need the label JSON: ec, ea, el and ev only for type 4, caid and
                // the numbered cd, cm, cal and cav keys for types 3 to 6. Empty values are
                // skipped, as optString gives "" for a missing key.
                if (json != null && !TextUtils.isEmpty(json.toString())) {
                    // 17-20.ec、ea、el、ev，仅事件类型为4时上报
                    if ("4".equals(eventtype)) {
                        String ec = json.optString("ec");
                        if (!TextUtils.isEmpty(ec)) {
                            eventdata.append("&").append("ec").append("=").append(StringUtils.urlEncode(ec));
                        }
                        String ea = json.optString("ea");
                        if (!TextUtils.isEmpty(ea)) {
                            eventdata.append("&").append("ea").append("=").append(StringUtils.urlEncode(ea));
                        }
                        String el = json.optString("el");
                        if (!TextUtils.isEmpty(el)) {
                            eventdata.append("&").append("el").append("=").append(StringUtils.urlEncode(el));
                        }
                        String ev = json.optString("ev");
                        if (!TextUtils.isEmpty(ev)) {
                            eventdata.append("&").append("ev").append("=").append(StringUtils.urlEncode(ev));
                        }
                    }
                    // 事件类型为3、4、5、6时上报caid及自定义参数
                    if ("5".equals(eventtype) || "4".equals(eventtype) || "3".equals(eventtype) || "6".equals(eventtype)) {
                        String caid = json.optString("caid");
                        if (!TextUtils.isEmpty(caid)) {
                            eventdata.append("&").append("caid").append("=").append(StringUtils.urlEncode(caid));
                        }
                        // 21.cd1-cd25
                        for (int i = 1; i < 26; i++) {
                            String originKey = "cd" + i;
                            String value = json.optString(originKey);
                            if (value != null && value.length() > 0) {
                                eventdata.append("&").append(originKey).append("=").append(StringUtils.urlEncode(value));
                            }
                        }

                        // 22.cm1-cm25
                        for (int i = 1; i < 26; i++) {
                            String originKey = "cm" + i;
                            String value = json.optString(originKey);
                            if (value != null && value.length() > 0) {
                                eventdata.append("&").append(originKey).append("=").append(StringUtils.urlEncode(value));
                            }
                        }

                        // 23.cal1-cal20
                        for (int i = 1; i < 21; i++) {
                            String originKey = "cal" + i;
                            String value = json.optString(originKey);
                            if (value != null && value.length() > 0) {
                                eventdata.append("&").append(originKey).append("=").append(StringUtils.urlEncode(value));
                            }
                        }

                        // 24.cav1-cav20
                        for (int i = 1; i < 21; i++) {
                            String originKey = "cav" + i;
                            String value = json.optString(originKey);
                            if (value != null && value.length() > 0) {
                                eventdata.append("&").append(originKey).append("=").append(StringUtils.urlEncode(value));
                            }
                        }
                    }
                }

                // mzc, mzs, sc and dpl are copied for any event type, in the JSON's key order.
                if (json != null) {
                    try {
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (StringUtils.isEqualNonEmpty("mzc", key)
                                    || StringUtils.isEqualNonEmpty("mzs", key)
                                    || StringUtils.isEqualNonEmpty("sc", key)
                                    || StringUtils.isEqualNonEmpty("dpl", key)) {
                                String value = json.optString(key);
                                eventdata.append("&").append(key).append("=").append(StringUtils.urlEncode(value));
                            }
                        }
                    } catch (Throwable throwable) {
                        Logger.printThrowable(throwable);
                    }
                }

                try {
                    // Type 6 also copies the listed error and device keys. A null eventtype would
                    // throw here and skip z and sdkv too, since they share this try.
                    if (eventtype.equals("6") && json != null) {
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (StringUtils.isEqualNonEmpty("errortype", key)
                                    || StringUtils.isEqualNonEmpty("customerror", key)
                                    || StringUtils.isEqualNonEmpty("errorname", key)
                                    || StringUtils.isEqualNonEmpty("reason", key)
                                    || StringUtils.isEqualNonEmpty("processmsg", key)
                                    || StringUtils.isEqualNonEmpty("threadmsg", key)
                                    || StringUtils.isEqualNonEmpty("errormsg", key)
                                    || StringUtils.isEqualNonEmpty("ets", key)
                                    || StringUtils.isEqualNonEmpty("escene", key)
                                    || StringUtils.isEqualNonEmpty("cpu", key)
                                    || StringUtils.isEqualNonEmpty("avldisk", key)
                                    || StringUtils.isEqualNonEmpty("avlram", key)
                                    || StringUtils.isEqualNonEmpty("avlrom", key)
                                    || StringUtils.isEqualNonEmpty("battery", key)
                                    || StringUtils.isEqualNonEmpty("build", key)
                                    || StringUtils.isEqualNonEmpty("bundleid", key)) {
                                String value = json.optString(key);
                                eventdata.append("&").append(key).append("=").append(StringUtils.urlEncode(value));
                            }
                        }
                    }

                    // 25.时间戳
                    long now = System.currentTimeMillis();
                    // z is the build time in milliseconds, so two events with the same fields
                    // still differ in their data and so in their store keys.
                    eventdata.append("&").append("z").append("=").append(StringUtils.urlEncode(now + ""));

                    // 26.版本标示
                    eventdata.append("&").append("sdkv").append("=").append(StringUtils.urlEncode("demoApp_1.2.0"));
                } catch (Throwable throwable) {
                    Logger.printThrowable(throwable);
                }

            } catch (Throwable tb) {
                Logger.printThrowable(tb);
            }
            return eventdata.toString();
        }
    }
}
