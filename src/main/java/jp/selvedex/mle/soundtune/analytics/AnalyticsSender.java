/*
 * Buffers analytics events and user properties and hands them to Firebase Analytics from two
 * background threads, so callers of appendEvent and appendUserProperty only enqueue and signal.
 * Each kind has its own list of at most 100 entries that drops the oldest on overflow, a monitor
 * guarding that list, and a ReentrantLock with a Condition that the append methods signal and the
 * worker waits on. The constructor turns collection off first and then starts both workers, which
 * loop until an exception, including an interrupt while waiting, ends them. Sends and the
 * collection switch are synchronized on the sender, so they never run at the same time.
 */
package jp.selvedex.mle.soundtune.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Class for sending events to Firebase Analytics.
 */
public final class AnalyticsSender {

    /**
     * Tag passed to Logger2 for every message from this class.
     */
    public static final String TAG = "SoundTune[" + AnalyticsSender.class.getSimpleName() + "]";

    /**
     * Obtained once in the constructor; every send and the collection switch go through it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    // event
    private ReentrantLock eventLock = new ReentrantLock();
    /**
     * Bound to eventLock. EventWorker holds eventLock while it checks the queue, and gives it up
     * while blocked in await() and while sending.
     */
    private Condition eventAvailable = eventLock.newCondition();
    /**
     * Assigned by startEventWorker and cleared by stopEventWorker, both under workerLock;
     * signalEventWorker reads it without that lock and skips the signal when it is null.
     */
    private EventWorker eventWorker;
    private final Object workerLock = new Object();
    /**
     * Guarded by eventQueueLock, not eventLock, so producers can enqueue while the worker holds
     * eventLock.
     */
    private ArrayList<EventEntry> eventQueue = new ArrayList<>();
    private final Object eventQueueLock = new Object();
    /**
     * Upper bound on eventQueue: enqueueEvent removes the oldest entry before adding once the list
     * holds this many, so at most 100 events wait at a time.
     */
    private final int eventCapacity = 100;

    // userProperty
    private ReentrantLock propertyLock = new ReentrantLock();
    /**
     * Bound to propertyLock and used the same way as eventAvailable, for the user property worker.
     */
    private Condition propertyAvailable = propertyLock.newCondition();
    /**
     * Only startPropertyWorker assigns it, under propertyWorkerLock.
     */
    private PropertyWorker propertyWorker;
    private final Object propertyWorkerLock = new Object();
    /**
     * Guarded by propertyQueueLock, with the same drop-oldest rule as eventQueue through
     * propertyCapacity.
     */
    private ArrayList<UserPropertyEntry> propertyQueue = new ArrayList<>();
    private final Object propertyQueueLock = new Object();
    private final int propertyCapacity = 100;

    public AnalyticsSender(@NonNull Context context) {
        Logger2.log(TAG, "Analytics started.");

        // Must be set before setCollectionEnabled below dereferences it; the workers start last,
        // so no send can run before collection is switched off.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());

        // DefaultをFalseにする
        setCollectionEnabled(false);

        // Event処理スレッド開始
        startEventWorker();

        // Property処理スレッド開始
        startPropertyWorker();
    }

    /**
     * UserProperty蓄積数を取得する.
     *
     * @return UserProperty蓄積数
     */
    private int propertyQueueSize() {
        // PropertyWorker calls this while holding propertyLock; producers release
        // propertyQueueLock before taking propertyLock, so the two locks are never taken in
        // opposite orders.
        synchronized (propertyQueueLock) {
            return propertyQueue.size();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // Runs even if super.finalize() throws; only the event worker is interrupted here.
            stopEventWorker();
        }
    }

    /**
     * Event処理スレッドを停止する.
     */
    private void stopEventWorker() {
        synchronized (workerLock) {
            if (null != eventWorker) {
                // The interrupt makes a waiting await() throw, which ends run() through its catch;
                // clearing the reference lets a later startEventWorker create a new thread.
                eventWorker.interrupt();
                eventWorker = null;
            }
        }
    }

    /**
     * Event処理スレッドを処理させる
     */
    private void signalEventWorker() {
        // Once stopEventWorker has cleared the worker, appended entries stay queued and no signal
        // is sent.
        if (null != eventWorker) {
            // Signalling needs eventLock, which the worker holds from its size check until await()
            // releases it, so an entry added in between still wakes it; if the worker is busy
            // sending, the signal finds no waiter, but the worker checks the size again before
            // waiting.
            eventLock.lock();
            eventAvailable.signalAll();
            eventLock.unlock();
        }
    }

    /**
     * EventQueueの先頭のEventを取り出す.
     *
     * @return 取り出したEvent. 空の場合はnull
     */
    private EventEntry pollEvent() {
        synchronized (eventQueueLock) {
            EventEntry entry = null;
            // An empty list yields null instead of throwing; the workers treat null as a reason to
            // loop again.
            if (eventQueue.size() > 0) {
                entry = eventQueue.get(0);
                eventQueue.remove(entry);
            }
            return entry;
        }
    }

    /**
     * イベント蓄積数を取得する.
     *
     * @return イベント蓄積数
     */
    private int eventQueueSize() {
        synchronized (eventQueueLock) {
            return eventQueue.size();
        }
    }

    /**
     * Creates and starts a thread only when none is assigned, so repeated calls start at most one
     * property worker.
     */
    private void startPropertyWorker() {
        synchronized (propertyWorkerLock) {
            if (null == propertyWorker) {
                propertyWorker = new PropertyWorker();
                propertyWorker.start();
            }
        }
    }

    private void signalPropertyWorker() {
        if (null != propertyWorker) {
            propertyLock.lock();
            propertyAvailable.signalAll();
            propertyLock.unlock();
        }
    }

    /**
     * Same head removal as pollEvent, on propertyQueue under propertyQueueLock.
     */
    private UserPropertyEntry pollProperty() {
        synchronized (propertyQueueLock) {
            UserPropertyEntry entry = null;
            if (propertyQueue.size() > 0) {
                entry = propertyQueue.get(0);
                propertyQueue.remove(entry);
            }
            return entry;
        }
    }

    private void startEventWorker() {
        synchronized (workerLock) {
            if (null == eventWorker) {
                eventWorker = new EventWorker();
                eventWorker.start();
            }
        }
    }

    /**
     * Synchronized on the sender, so it never overlaps sendUserProperty or setCollectionEnabled;
     * EventWorker calls it without eventLock held.
     */
    private synchronized void sendEvent(@NonNull String event, Bundle bundle) {
        Logger2.log(TAG, "Analytics send Event. [" + event + ", " + bundle + "]");

        if (bundle == null) {
            // A null bundle, as from appendSimpleEvent, is replaced so send_time can still be
            // attached; a non-null bundle is changed in place, so the caller's Bundle gains that
            // key.
            bundle = new Bundle();
        }

        // Microseconds from the monotonic System.nanoTime clock, not wall-clock time: 5000123456
        // ns becomes "5000123".
        bundle.putString(TimeKey.send_time.toString(), String.valueOf(System.nanoTime() / 1000));
        firebaseAnalytics.logEvent(event, bundle);

        try {
            // Pauses about one microsecond after each event so consecutive send_time values are
            // spaced apart; an interrupt during the pause is swallowed.
            TimeUnit.MICROSECONDS.sleep(1);
        } catch (Exception e2) {
            // なにもしない
        }
    }

    /**
     * EventQueueにEventを追加する.
     * 蓄積数が一定以上の場合は古いものを破棄する.
     *
     * @param eventEntry 追加するEvent
     */
    private void enqueueEvent(@NonNull EventEntry eventEntry) {
        synchronized (eventQueueLock) {
            // Example: with 100 events waiting, a 101st append removes the oldest and the list
            // stays at 100.
            if (eventQueue.size() >= eventCapacity) {
                eventQueue.remove(0);
            }
            eventQueue.add(eventEntry);
        }
    }

    /**
     * Synchronized like sendEvent; the value, possibly null, is passed to setUserProperty
     * unchanged.
     */
    private synchronized void sendUserProperty(@NonNull String name, String value) {
        Logger2.log(TAG, "Analytics send UserProperty. [" + name + ", " + value + "]");
        firebaseAnalytics.setUserProperty(name, value);
    }

    private void enqueueProperty(@NonNull UserPropertyEntry userPropertyEntry) {
        synchronized (propertyQueueLock) {
            // Same drop-oldest rule as enqueueEvent, capped by propertyCapacity.
            if (propertyQueue.size() >= propertyCapacity) {
                propertyQueue.remove(0);
            }
            propertyQueue.add(userPropertyEntry);
        }
    }

    /**
     * ログ取得の開始状態を設定する.
     * true：ログ取得有効
     * false：ログ取得無効
     *
     * @param enabled ログ取得の開始状態
     */
    public synchronized void setCollectionEnabled(boolean enabled) {
        if (enabled) {
            Logger2.log(TAG, "Analytics collection started.");
        } else {
            Logger2.log(TAG, "Analytics collection stoped.");
        }

        // Synchronized with the send methods, so the switch never changes during a logEvent or
        // setUserProperty call made by this class.
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * 送信するEventを追加する.
     * 追加後にEvent処理スレッドへ通知する. 送信スレッドはキューの先頭から1つずつ順番に処理する.
     *
     * @param event  イベント名
     * @param bundle イベントに追加する情報の組
     */
    public void appendEvent(@NonNull String event, Bundle bundle) {
        Logger2.log(TAG, "appendEvent : event = " + event);
        Logger2.log(TAG, "appendEvent : bundle = " + bundle);

        // Enqueue comes before the signal: a worker woken first could find the list empty and wait
        // again with nothing left to wake it.
        enqueueEvent(new EventEntry(event, bundle));
        signalEventWorker();
    }

    /**
     * 送信するEventを追加する.
     * 追加後にEvent処理スレッドへ通知する. 送信スレッドはキューの先頭から1つずつ順番に処理する.
     *
     * @param event イベント名
     */
    public void appendSimpleEvent(@NonNull String event) {
        // Null becomes a Bundle holding only send_time in sendEvent.
        appendEvent(event, null);
    }

    /**
     * 送信するUserPropertyを追加する.
     *
     * @param name  ユーザプロパティ名
     * @param value ユーザプロパティ値
     */
    public void appendUserProperty(@NonNull String name, String value) {
        // Same enqueue-then-signal order as appendEvent, for the property worker.
        enqueueProperty(new UserPropertyEntry(name, value));
        signalPropertyWorker();
    }

    //----------------------------------------------------------------------------------------------
    // Inner Class
    //----------------------------------------------------------------------------------------------

    private enum TimeKey {
        /**
         * Its name, "send_time", is the Bundle key sendEvent writes the timestamp under.
         */
        send_time
    }

    /**
     * 送信するEvent.
     */
    private class EventEntry {
        /**
         * Keeps the caller's Bundle reference until EventWorker sends it, so later changes by the
         * caller show up in the sent event.
         */
        private String name;
        private Bundle params;

        public EventEntry(@NonNull String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    /**
     * The value may be null and is carried unchanged to sendUserProperty.
     */
    private class UserPropertyEntry {
        private String name;
        private String value;

        public UserPropertyEntry(@NonNull String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Eventを蓄積キューから取得して送信するスレッド.
     * 送信要求が来たらwaitを解除してキューのEventを順に送信する.
     */
    private class EventWorker extends Thread {
        /**
         * Waits only when the queue is empty. Otherwise it keeps draining entries one at a time,
         * letting go of eventLock while each is sent. A null poll just goes around the loop again.
         */
        @Override
        public void run() {
            // Taken once for the whole loop; the outer finally releases it when an exception ends
            // the thread.
            eventLock.lock();
            try {
                while (true) {
                    // An if, not a while: after a spurious wake-up the poll returns null and the
                    // continue brings control back to this check.
                    if (eventQueueSize() == 0) {
                        eventAvailable.await();
                    }

                    EventEntry entry = pollEvent();
                    if (entry == null) {
                        continue;
                    }

                    // Sent without eventLock, so appendEvent waits only while the queue is checked.
                    eventLock.unlock();
                    try {
                        sendEvent(entry.name, entry.params);
                    } finally {
                        // Relocked even when sendEvent throws, so the unlock in the outer finally
                        // releases a lock that is held.
                        eventLock.lock();
                    }
                }
            } catch (Exception e) {
                // An InterruptedException from await() lands here, so the thread logs it and
                // exits; events appended later are no longer sent.
                Logger2.log(TAG, e.toString());
            } finally {
                eventLock.unlock();
            }
        }
    }

    /**
     * Mirrors EventWorker on the property queue: holds propertyLock except while waiting in
     * await() and while sendUserProperty runs, skips null polls, and ends with a log line when any
     * exception escapes the loop.
     */
    private class PropertyWorker extends Thread {
        @Override
        public void run() {
            propertyLock.lock();
            try {
                while (true) {
                    if (propertyQueueSize() == 0) {
                        propertyAvailable.await();
                    }

                    UserPropertyEntry entry = pollProperty();
                    if (entry == null) {
                        continue;
                    }

                    propertyLock.unlock();
                    try {
                        sendUserProperty(entry.name, entry.value);
                    } finally {
                        propertyLock.lock();
                    }
                }
            } catch (Exception e) {
                Logger2.log(TAG, e.toString());
            } finally {
                propertyLock.unlock();
            }
        }
    }
}
