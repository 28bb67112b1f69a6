/*
 * Runs background network tasks and deferred action handlers on one shared scheduled thread pool.
 * Each submission records the task in a map keyed by its class's canonical name, and the task's
 * wrapper removes that key when it finishes; a rejection handler also removes it. For the ten task
 * classes flagged by mayMultipleInstancesExecuteSimultaneously, a new submission is dropped while
 * an active task of the same class is recorded. A terminated pool is replaced with a fresh one at
 * the next submission, and removeAllTasks shuts the pool down when its queue grows too long.
 * Deferred action handlers are read from the shared decision data, split into runnable and
 * still-deferred ones, and the runnable ones are run to completion with invokeAll.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorUtil {

    private static String TAG = "inmarket." + ExecutorUtil.class.getSimpleName();

    /**
     * Not final: removeAllTasks can shut this pool down, and a later submission that finds it
     * terminated replaces it with a new pool of the same core size.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(M2mConstants.MAX_THREAD_SIZE);
    /**
     * Keyed by canonical class name, so it holds at most one entry per task class, and a later put
     * replaces an earlier instance. Pool threads take this same monitor when they remove keys.
     */
    private static final Map<String, Runnable> activeNetworkTasks = new HashMap<>();

    /**
     * Returns false for the ten listed classes and, because of instanceof, for their subclasses;
     * any other Runnable, and also null, yields true.
     */
    public static boolean mayMultipleInstancesExecuteSimultaneously(Runnable task) {
        return !((task instanceof AdvertiserDecisionNetTask) ||
                (task instanceof GetLocationsNetTask) ||
                (task instanceof IBeaconNotifyWildNetTask) ||
                (task instanceof IBeaconNotifyNetTask) ||
                (task instanceof LocationNotifyExitNetTask) ||
                (task instanceof LocationNotifyNetTask) ||
                (task instanceof PublisherInitNetTask) ||
                (task instanceof CheckInNetTask) ||
                (task instanceof GetCheckInLocationNetTask) ||
                (task instanceof DeviceInitNetTask));
    }

    /**
     * Runs the task as soon as a pool thread is free. Every task is recorded in the map, whether
     * or not it is single-instance.
     */
    public synchronized static void executeTask(final Runnable task) {

        final String taskKey = task.getClass().getCanonicalName();

        synchronized (activeNetworkTasks) {
            if (!mayMultipleInstancesExecuteSimultaneously(task)) {
                Log.i(TAG, " inside mayMultipleInstancesExecuteSimultaneously");
                // Drops a single-instance task when a task of its class is recorded and still
                // active; isNetworkTaskActive also clears the entry if the recorded task has gone
                // inactive.
                if (ExecutorUtil.isNetworkTaskActive(task.getClass())) {
                    Log.i(TAG, " inside isNetworkTaskActive");
                    return;
                }
            }

            // Recorded before submission so that the entry already exists when the pool thread's
            // finally block removes it.
            activeNetworkTasks.put(taskKey, task);


            // A pool that is shutting down takes no new work, so the key is dropped. A terminated
            // pool is replaced before submission.
            if (executor.isTerminating()) {
                activeNetworkTasks.remove(taskKey);
            }
            else if (executor.isTerminated()) {
                executor = new ScheduledThreadPoolExecutor(M2mConstants.MAX_THREAD_SIZE);
            }

            // Set on the shared pool on every call, replacing the previous handler. It captures
            // this call's key, so a rejected submission does not stay recorded.
            executor.setRejectedExecutionHandler((r, executor) -> {
                Log.NETWORK.d(TAG, r.toString() + " is rejected");
                synchronized (activeNetworkTasks) {
                    activeNetworkTasks.remove(taskKey);
                }
            });

            // The wrapper's finally removes the key whether run returns or throws. A thrown
            // exception is logged and rethrown on the pool thread, wrapped in a RuntimeException.
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    throw new RuntimeException(e);
                } finally {
                    synchronized (activeNetworkTasks) {
                        activeNetworkTasks.remove(taskKey);
                    }
                }
            });
        }
    }

    /**
     * Logs every recorded entry and returns the count taken before the loop. With nothing recorded
     * it returns 0 and logs nothing.
     */
    public synchronized static int getAllActiveTasks() {
        synchronized (activeNetworkTasks) {
            int taskCount = activeNetworkTasks.size();
            for (Iterator<Map.Entry<String, Runnable>> it = activeNetworkTasks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Runnable> pair = it.next();
                Log.i(TAG, " task " + pair.getKey() + " = " + pair.getValue());
            }
            return taskCount;
        }
    }

    /**
     * Acts only when the queue holds more than MAX_QUEUE_SIZE tasks; running tasks do not count
     * toward that test. For example, 3 queued and 4 active logs 7 not completed, but triggers
     * nothing unless 3 exceeds the limit.
     */
    public synchronized static void removeAllTasks() {
        int queued = executor.getQueue().size();
        int active = executor.getActiveCount();
        int notCompleted = queued + active;

        Log.i(TAG, "Remove all Tasks:" + "active " + active + " queued " + queued + " not completed= "  + notCompleted);

        if (queued > M2mConstants.MAX_QUEUE_SIZE) {
            // shutdownNow interrupts running tasks and discards queued ones, then this waits at
            // most 10 seconds. Discarded tasks never reach their finally block, so their keys are
            // cleared by hand below. The pool stays terminated until the next submission replaces
            // it.
            executor.shutdownNow();
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (activeNetworkTasks) {
                activeNetworkTasks.clear();
            }
        }
    }

    /**
     * Returns true only if the recorded task for the class is an OkNetworkTask whose isActive() is
     * true. An inactive OkNetworkTask entry is removed as stale. An entry of any other type is
     * left in place and yields false.
     */
    public synchronized static boolean isNetworkTaskActive(Class type) {
        synchronized (activeNetworkTasks) {
            String taskKey = type.getCanonicalName();
            Runnable currentTask = activeNetworkTasks.get(taskKey);
            if (currentTask != null && OkNetworkTask.class.isAssignableFrom(currentTask.getClass())) {
                if (((OkNetworkTask) currentTask).isActive()) {
                    Log.i(TAG, "active networks " + activeNetworkTasks.toString() + "; current task " + currentTask.getClass().getSimpleName());
                    return true;
                } else {
                    activeNetworkTasks.remove(taskKey);
                }
            }
            return false;
        }
    }

    /**
     * Unlike the immediate variant, only single-instance tasks are recorded in the map. Like it,
     * this method takes the class lock before the map lock, so the two cannot deadlock.
     */
    public synchronized static void executeTask(final Runnable task, int delaySeconds) {
        synchronized (activeNetworkTasks) {
            String taskKey = task.getClass().getCanonicalName();
            // The task is recorded only after the active check passes. A second delayed submission
            // of the same class is therefore refused for as long as the first is pending or
            // active.
            if (!mayMultipleInstancesExecuteSimultaneously(task)) {
                if (isNetworkTaskActive(task.getClass())) {
                    Log.w(TAG, String.format("A %s NetworkTask is already running", task.getClass().getSimpleName()));
                    return;
                }
                else {
                    activeNetworkTasks.put(taskKey, task);
                }
            }

            Log.v(TAG, "M2M Scheduling " + task.getClass().getSimpleName() + " for execution in " + delaySeconds + " seconds");

            // These counts are only logged; nothing below depends on them.
            int queued      = executor.getQueue().size();
            int active      = executor.getActiveCount();
            int notCompleted = queued + active;

            Log.i(TAG, "active = " + active + "queued = " + queued + "not completed = "  + notCompleted);

            // A shutting-down pool gets no new work here: the key is dropped and nothing is
            // scheduled.
            if (executor.isTerminating()) {
                Log.w(TAG, "not adding Task" + task + " as it is terminating");
                activeNetworkTasks.remove(taskKey);
            }
            else {
                if (executor.isTerminated()) {
                    Log.w(TAG, "restarting after termination");
                    executor = new ScheduledThreadPoolExecutor(M2mConstants.MAX_THREAD_SIZE);
                }


                executor.setRejectedExecutionHandler((r, executor) -> {
                    Log.w(TAG, r.toString() + " is rejected in delayedThreadPool");
                    synchronized (activeNetworkTasks) {
                        activeNetworkTasks.remove(taskKey);
                    }
                });

                // The rethrown exception is stored in the ScheduledFuture that schedule returns.
                // That future is not kept, so the exception is seen only through the log line. The
                // finally still removes the key.
                executor.schedule(() -> {
                    try {
                        Log.v(TAG, "M2M Scheduled Task " + task.getClass().getSimpleName() + " kicking-off");
                        task.run();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                        throw new RuntimeException(e);
                    } finally {
                        Log.v(TAG, "M2M Scheduled Task " + task.getClass().getSimpleName() + " complete");
                        synchronized (activeNetworkTasks) {
                            activeNetworkTasks.remove(taskKey);
                        }
                    }
                }, delaySeconds, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Submits each task through the immediate executeTask, in iteration order, and returns without
     * waiting. A later single-instance task is skipped if an active task of its class is already
     * recorded.
     */
    public static void executeTasks(final Collection<Runnable> tasks) {
        for (Runnable task : tasks) {
            ExecutorUtil.executeTask(task);
        }
    }

    /**
     * Launches all handlers that are runnable given the specified context. All other handlers
     * are then deferred again.
     */
    public static void executeDeferredActionHandlersSynchronous(final Context context) throws InterruptedException {
        // Wraps the Android context in a new ActionHandlerContext; this method sets no other field
        // on it.
        Log.v(TAG, "entering executeDeferredActionHandlers(Context context)" );
        ActionHandlerContext ahContext = new ActionHandlerContext();
        ahContext.androidContext( context );

        executeDeferredActionHandlersSynchronous( ahContext );
    }

    /**
     * Launches all handlers that are runnable given the specified context. All other handlers
     * are then deferred again.
     */
    public static void executeDeferredActionHandlersSynchronous(final ActionHandlerContext ahContext) throws InterruptedException {
        Log.v(TAG, "entering executeDeferredActionHandlers(ActionHandlerContext ahContext)" );
        // May be null or empty. Either way the stored list is cleared and nothing runs.
        JSONArray handlersJson = State.singleton().getDecisionData().getDeferredActionHandlers();
        try {
            JSONArray nonRunnableHandlers = new JSONArray();
            List<ActionHandler> runnableHandlers = new ArrayList<>();

            if (null != handlersJson && handlersJson.length() > 0) {
                // run all previous decisions that saved for later
                for (int i = 0; i < handlersJson.length(); i++) {
                    try {
                        JSONObject handlerJson = handlersJson.getJSONObject(i);
                        // Entries that fail to parse, that the factory rejects, or that yield no
                        // handler are only logged. They are not re-deferred, so the clear below
                        // discards them.
                        ActionHandler handler = ActionHandler.Type.factoryObject( handlerJson );
                        if (null != handler) {
                            // canRun decides against the given context. An entry that cannot run
                            // yet keeps its original JSON so it can be deferred again.
                            if( handler.canRun( ahContext ) ) {
                                runnableHandlers.add(handler);
                            }
                            else {
                                nonRunnableHandlers.put( handlerJson );
                            }
                        }
                        else {
                            Log.w(TAG, "executeDeferredActionHandlersSynchronous() - handler not found for json: " + handlerJson);
                        }
                    }
                    catch( JSONException je ) {
                        Log.w(TAG, "JSONException", je);
                    }
                    catch( ActionHandlerFactoryException ahfe ) {
                        Log.w(TAG, "ActionHandlerFactoryException", ahfe);
                    }
                }
            }

            // Clearing and then re-adding leaves the stored list holding only the non-runnable
            // entries, in their original order. For example, 5 entries with 2 runnable, 2
            // non-runnable and 1 unparseable leave 2 stored and run 2.
            State.singleton().getDecisionData().clearDeferredActionHandlers();

            Log.v(TAG, "deferred handlers, " + runnableHandlers.size() + " runnable, " + nonRunnableHandlers.length() + " nonrunnable");

            for( int i=0; i < nonRunnableHandlers.length(); i++ ) {
                State.singleton().getDecisionData().addDeferredActionHandler( nonRunnableHandlers.getJSONObject( i ) );
            }

            // run all previous decisions that saved for later
            executeActionHandlersSynchronous(ahContext, runnableHandlers);
        }
        catch( JSONException je ) {
            Log.w(TAG, "JSONException", je);
        }
    }

    /**
     * Sets the context on every handler before any is submitted. It then blocks in invokeAll until
     * each handler has completed, ignoring the results and exceptions in the returned futures. An
     * empty list returns at once, and an interrupted wait throws InterruptedException to the
     * caller.
     */
    public static void executeActionHandlersSynchronous(final ActionHandlerContext context, List<ActionHandler> handlers) throws InterruptedException {
        Log.v(TAG, "entering executeActionHandlers(ActionHandlerContext context, List<ActionHandler> handlers)" );

        for( ActionHandler handler : handlers ) {
            Log.v(TAG, "executeActionHandlers() - executing a " + handler.getClass().getCanonicalName() );

            handler.setContext( context );
        }

        // Uses the same shared pool as the network tasks, so handlers compete with them for
        // threads. The handlers are not recorded in the task map.
        ExecutorUtil.executor.invokeAll(handlers);
    }
}
