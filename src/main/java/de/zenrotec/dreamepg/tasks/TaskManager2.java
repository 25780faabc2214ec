/*
 * Runs Task objects off the UI thread through one shared instance: addTask sorts each task into
 * one of four CopyOnWriteArrayList queues, or hands a HIGH task straight to its own AsyncTask, and
 * a per-queue boolean flag keeps at most one runner draining each queue. Each runner takes the
 * head task, performs it through the static executeTask, which switches on the task's subclass,
 * and then removes it by name. Main, move and custom runners announce each finished task as
 * TASK_COMPLETED_DO_AFTER through EpgManager. propertyChange, registered in the constructor, then
 * runs the task's execute follow-up when TaskManager has no instance. HIGH tasks get their
 * follow-up from runAfterTasks instead.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.FavoritesManager;
import de.zenrotec.dreamepg.EpgUpdater;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles Task-Executions for Tasks
 * Generates notifications and deals with multiple tasks
 * <p>
 * <p/>
 * Tasks be added anywhere, maintain executions and trigger "doAfter" method after the task execution
 */
public final class TaskManager2 implements PropertyChangeListener {
    /**
     * The single shared instance. Whichever getInstance overload is called first creates it; after
     * that, calls only update its activity or context.
     */
    protected static TaskManager2 instance = null;

    /**
     * Main queue, ordered by priority in addTask and drained from index 0 by MainTaskRunner.
     * Copy-on-write lists let addTask iterate and insert on one thread while a runner reads and
     * removes on another without ConcurrentModificationException.
     */
    final CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<Task> backgroundMoveTasks = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<Task> backgroundCustomTasks = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<Task> snackbarTasks = new CopyOnWriteArrayList<>();

    /**
     * One flag per queue. It is set when that queue's runner starts and cleared in the runner's
     * onPostExecute; while it is set, new tasks are only added to the list and picked up by the
     * running loop.
     */
    boolean tasksProcessing = false;
    boolean backgroundMoveProcessing = false;
    boolean backgroundCustomProcessing = false;
    boolean snackbarProcessing = false;

    /**
     * Reset to false whenever an instance is built and set to true by SnackbarTaskRunner before
     * each snackbar task.
     */
    public static boolean taskRunning = false;
    /**
     * Accumulates the service count of every bouquet passed to refreshWidget.
     */
    public static int refreshCount = 0;

    protected Activity activity;
    Context context;
    /**
     * Static and created lazily by the NotificationTask branch of executeTask; until then the
     * RequestCodeAction branch finds it null and cancels nothing.
     */
    private static NotificationManager notificationManager;
    private BackgroundMoveTaskRunner backgroundMoveRunner;
    /**
     * Kept so cancelAll can ask whether the main runner is still active.
     */
    private MainTaskRunner mainRunner;

    /**
     * The activity doubles as the context, so both execute overloads later receive the same
     * object. Registering as an EpgManager listener here is what lets propertyChange receive the
     * completion events.
     */
    private TaskManager2(final Activity activity) {
        this.activity = activity;
        context = activity;
        taskRunning = false;
        EpgManager.getInstance(activity).addListener(this);
    }

    /**
     * Leaves activity null, so completion follow-ups run only through execute(Context) until an
     * Activity caller stores one.
     */
    private TaskManager2(final Context activity) {
        context = activity;
        taskRunning = false;
        EpgManager.getInstance(context).addListener(this);
    }

    /*
     * Singleton getInstance-Method
     */
    public static TaskManager2 getInstance(final Activity activity) {
        // Each call replaces the stored activity, so executeTask and the follow-ups use the latest
        // caller's activity. The context stays whatever the constructor or the last Context call
        // stored.
        if (instance == null) {
            instance = new TaskManager2(activity);
        }

        instance.activity = activity;
        return instance;
    }

    /*
     * Singleton getInstance-Method
     */
    public static TaskManager2 getInstance(final Context activity) {
        // Replaces only the context; an activity stored by an earlier Activity call is kept.
        if (instance == null) {
            instance = new TaskManager2(activity);
        }

        instance.context = activity;
        return instance;
    }

    /*
     * Main method for adding a task. Task will be processed according to the given priority.
     */
    public final void addTask(final Task task) {

        // The duplicate check covers only the main queue but applies to every kind of task. A
        // task, even a HIGH or snackbar one, is dropped when any main-queue entry has the same
        // name, including the entry currently being executed, which stays in the list until it
        // finishes.
        try {
            for (Task t : tasks) {
                if (t.name.equals(task.name)) {
                    EpgManager.logDebug("TaskManagerPlayer: Ignoring task because it already exists " + task.name);
                    return;
                }
            }

            // Execute snackbar tasks directly
            if (task instanceof SnackbarTask) {
                // Snackbar tasks are matched by type before priority, so their priority value is
                // ignored. Neither this branch nor the REALTIME one returns, so startProcessing
                // still runs, but it starts a runner only when the main queue holds tasks.
                EpgManager.logDebug("TaskManagerPlayer: Executing snackbar task " + task.name);
                snackbarTasks.add(task);
                startSnackbar();
            } else if (Task.TaskPriority.REALTIME.equals(task.priority)) {
                // Should never end up here
                EpgManager.logDebug("ERROR: TaskManagerPlayer: Use executeRealTimeTask");
            } else if (Task.TaskPriority.HIGH.equals(task.priority)) {
                // Execute HIGH prio tasks directly
                EpgManager.logDebug("TaskManagerPlayer: Executing high prio task " + task.name);
                // Runs at once on the shared pool and is never queued, so it does not wait behind
                // main-queue tasks and no flag tracks it.
                new HighPriorityTaskRunner(this, task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else if (Task.TaskPriority.BACKGROUND_MOVE.equals(task.priority)) {
                EpgManager.logDebug("TaskManagerPlayer: Executing background move task " + task.name);
                backgroundMoveTasks.add(task);
                startBackgroundMove();
                return;
            } else if (Task.TaskPriority.BACKGROUND_CUSTOM.equals(task.priority)) {
                EpgManager.logDebug("TaskManagerPlayer: Executing background custom task " + task.name);
                backgroundCustomTasks.add(task);
                startBackgroundCustom();
                return;
            } else {
                // The remaining priorities go to the main queue. BACKGROUND goes to the end and
                // NORMAL_BEFORE to the head. Any other priority, NORMAL included, is placed ahead
                // of the first entry whose priority is not NORMAL.
                if (Task.TaskPriority.BACKGROUND.equals(task.priority)) {
                    EpgManager.logDebug("TaskManagerPlayer: Adding task " + task.name + " at position " + (tasks.size() + 1) + " (LAST) with prio " + task.priority);
                    tasks.add(task);
                } else if (Task.TaskPriority.NORMAL_BEFORE.equals(task.priority)) {
                    EpgManager.logDebug("TaskManagerPlayer: Adding task " + task.name + " at FIRST position with prio " + task.priority);
                    tasks.add(0, task);
                } else {
                    boolean added = false;
                    // put all non-normal prio tasks to the end
                    for (int i = 0; i < tasks.size(); i++) {
                        if (tasks.size() > i) {
                            if (!Task.TaskPriority.NORMAL.equals(tasks.get(i).priority)) {
                                EpgManager.logDebug("TaskManagerPlayer: Adding task " + task.name + " at position " + i + " with prio " + task.priority);
                                tasks.add(i, task);
                                added = true;
                                break;
                            }
                        }
                    }

                    // Reached for an empty queue or one holding only NORMAL tasks; the task is
                    // appended.
                    if (!added) {
                        EpgManager.logDebug("TaskManagerPlayer: Adding task " + task.name + " at position " + (tasks.size() + 1) + " (LAST2) with prio " + task.priority);
                        tasks.add(task);
                    }
                }
            }

            startProcessing();
        } catch (Exception e) {
            // Any exception while queuing is only logged, and the task is not retried here.
            EpgManager.logDebug("Exception adding tasks");
        }
    }

    /*
     *  Starts the MainTaskRunner if not already processing
     */
    final void startProcessing() {
        // Called after addTask and again when a main runner finishes. The size check avoids
        // launching a runner for an empty queue.
        if (!tasksProcessing && tasks.size() > 0) {
            tasksProcessing = true;
            EpgManager.logDebug("TaskManagerPlayer: Start processing tasks");
            mainRunner = new MainTaskRunner(this);
            mainRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
     *  Starts the BackgroundMoveTaskRunner if not already processing
     */
    private void startBackgroundMove() {
        if (!backgroundMoveProcessing && backgroundMoveTasks.size() > 0) {
            backgroundMoveProcessing = true;
            EpgManager.logDebug("TaskManagerPlayer: Start processing background move tasks");
            backgroundMoveRunner = new BackgroundMoveTaskRunner(TaskManager2.this);
            backgroundMoveRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
     *  Starts the BackgroundCustomTaskRunner if not already processing
     */
    private void startBackgroundCustom() {
        if (!backgroundCustomProcessing && backgroundCustomTasks.size() > 0) {
            backgroundCustomProcessing = true;
            EpgManager.logDebug("TaskManagerPlayer: Start processing background custom tasks");
            // Uses an executor from TaskManager.newRunnerPool(2) rather than the shared AsyncTask
            // pool; the snackbar queue does the same.
            new BackgroundCustomTaskRunner(TaskManager2.this).executeOnExecutor(TaskManager.newRunnerPool(2));
        }
    }

    /*
     *  Starts the SnackbarTaskRunner if not already processing
     */
    private void startSnackbar() {
        if (!snackbarProcessing && snackbarTasks.size() > 0) {
            snackbarProcessing = true;
            EpgManager.logDebug("TaskManagerPlayer: Start processing snackbar tasks");
            new SnackbarTaskRunner(TaskManager2.this).executeOnExecutor(TaskManager.newRunnerPool(2));
        }
    }

    /**
     * Drains the snackbar queue one task at a time. Before each task it waits until
     * TaskManager.snackbarActive is false. Unlike the other queue runners, it sends no completion
     * event, so this class runs no execute follow-up for snackbar tasks.
     */
    final static class SnackbarTaskRunner extends AsyncTask<Void, Integer, Void> {

        private final TaskManager2 manager;
        private final List<Task> completedTasks = new ArrayList<Task>();

        private SnackbarTaskRunner(final TaskManager2 manager) {
            this.manager = manager;
        }

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final Void doInBackground(Void... arg0) {
            while (manager.snackbarTasks.size() > 0) {
                // Polls every 500 ms with no time limit; an interrupt is ignored and the wait goes
                // on.
                while (TaskManager.snackbarActive) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                }
                taskRunning = true;
                final Task task = manager.snackbarTasks.get(0);
                executeTask(task, manager.context, manager.getActivity());
                completedTasks.add(task);

                for (int i = 0; i < manager.snackbarTasks.size(); i++) {
                    if (manager.snackbarTasks.get(i).name.equals(task.name)) {
                        manager.snackbarTasks.remove(i);
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void v) {
            EpgManager.logDebug("TaskManagerPlayer: Stopped processing snackbar tasks");
            // Clearing the flag lets the next startSnackbar call launch a new runner.
            manager.snackbarProcessing = false;
        }
    }

    /**
     * Drains the custom queue in order and announces each finished task as
     * TASK_COMPLETED_DO_AFTER, so propertyChange can run its follow-up.
     */
    final static class BackgroundCustomTaskRunner extends AsyncTask<Void, Integer, Void> {
        private final List<Task> completedTasks = new ArrayList<Task>();
        private final TaskManager2 manager;

        BackgroundCustomTaskRunner(final TaskManager2 manager) {
            this.manager = manager;
        }

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final void onPostExecute(Void v) {
            EpgManager.logDebug("TaskManagerPlayer: Stopped processing background custom tasks");
            manager.backgroundCustomProcessing = false;
        }

        @Override
        protected final Void doInBackground(Void... arg0) {
            while (manager.backgroundCustomTasks.size() > 0) {

                final Task task = manager.backgroundCustomTasks.get(0);

                executeTask(task, manager.context, manager.getActivity());

                completedTasks.add(task);

                for (int i = 0; i < manager.backgroundCustomTasks.size(); i++) {
                    if (manager.backgroundCustomTasks.get(i).name.equals(task.name)) {
                        manager.backgroundCustomTasks.remove(i);
                        break;
                    }
                }

                // Obtains EpgManager through the activity when one is stored, otherwise through
                // the context.
                if (manager.getActivity() != null) {
                    EpgManager.getInstance(manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
                } else {
                    EpgManager.getInstance(manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
                }
            }
            return null;
        }
    }

    /**
     * The same loop as the custom runner, but for the move queue and on the shared AsyncTask pool.
     */
    final static class BackgroundMoveTaskRunner extends AsyncTask<Void, Integer, Void> {
        private final List<Task> completedTasks = new ArrayList<Task>();
        private final TaskManager2 manager;

        BackgroundMoveTaskRunner(final TaskManager2 manager) {
            this.manager = manager;
        }

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final void onPostExecute(Void v) {
            EpgManager.logDebug("TaskManagerPlayer: Stopped processing background move tasks");
            manager.backgroundMoveProcessing = false;
        }

        @Override
        protected final Void doInBackground(Void... arg0) {
            while (manager.backgroundMoveTasks.size() > 0) {

                final Task task = manager.backgroundMoveTasks.get(0);

                executeTask(task, manager.context, manager.getActivity());

                completedTasks.add(task);

                for (int i = 0; i < manager.backgroundMoveTasks.size(); i++) {
                    if (manager.backgroundMoveTasks.get(i).name.equals(task.name)) {
                        manager.backgroundMoveTasks.remove(i);
                        break;
                    }
                }


                if (manager.getActivity() != null) {
                    EpgManager.getInstance(manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
                } else {
                    EpgManager.getInstance(manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
                }
            }
            return null;
        }
    }

    /**
     * Runs exactly one task. onPostExecute, on the UI thread, passes it to runAfterTasks, so its
     * follow-up does not depend on propertyChange or on TaskManager.instance.
     */
    final static class HighPriorityTaskRunner extends AsyncTask<Void, Integer, Void> {

        private final List<Task> completedTasks = new ArrayList<Task>();
        private final Task task;
        private final TaskManager2 manager;

        HighPriorityTaskRunner(final TaskManager2 manager, final Task task) {
            this.manager = manager;
            this.task = task;
        }

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final void onPostExecute(Void v) {
            EpgManager.logDebug("TaskManagerPlayer: Stopped high prio task " + task.name);
            manager.runAfterTasks(completedTasks);
        }

        @Override
        protected final Void doInBackground(Void... arg0) {

            final Task task = this.task;

            executeTask(task, manager.context, manager.getActivity());

            completedTasks.add(task);

            return null;
        }
    }

    /**
     * Drains the main queue in order. Each pass rereads index 0, so tasks inserted during the loop
     * are handled by the same run.
     */
    final static class MainTaskRunner extends AsyncTask<Void, Integer, Void> {
        private final TaskManager2 manager;
        private final List<Task> completedTasks = new ArrayList<Task>();

        private MainTaskRunner(final TaskManager2 manager) {
            this.manager = manager;
        }

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final void onPostExecute(Void v) {
            EpgManager.logDebug("TaskManagerPlayer: Stopped processing tasks");
            // Clearing the flag and calling startProcessing again picks up tasks queued after the
            // loop's last size check. Those tasks arrived while the flag was still set, so addTask
            // could not start a runner for them.
            manager.tasksProcessing = false;
            manager.startProcessing();
        }

        @Override
        protected final Void doInBackground(Void... arg0) {
            try {
                while (manager.tasks.size() > 0) {

                    final Task task = manager.tasks.get(0);
                    executeTask(task, manager.context, manager.getActivity());
                    completedTasks.add(task);

                    // Removal is by name, not by index 0. A NORMAL_BEFORE or NORMAL task inserted
                    // at the head while this task ran would otherwise be removed without running.
                    // Names are unique in this queue because addTask rejects duplicates.
                    for (int i = 0; i < manager.tasks.size(); i++) {
                        if (manager.tasks.get(i).name.equals(task.name)) {
                            manager.tasks.remove(i);
                            break;
                        }
                    }

                    if (manager.getActivity() != null) {
                        EpgManager.getInstance(manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
                    } else {
                        EpgManager.getInstance(manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
                    }
                }

            } catch (Exception e) {

            }

            return null;
        }
    }

    /*
     * Main task processing for a task
     */
    static void executeTask(final Task task, final Context context, final Activity activity) {

        // Runs on the calling runner's background thread. Each branch returns after its own work,
        // and a task type matching none of the branches produces only the log line. Exceptions
        // from any branch end in the log message at the bottom.
        try {

            EpgManager.logDebug("Executing task: " + task.name);
            if (task instanceof NoOpTask) {
                EpgUpdater.getInstance(activity).updateBouquets(activity);
                return;
            } else if (task instanceof DefaultAction) {
                // Emptying retrievedServices makes later SilentAction tasks fetch every service
                // again instead of skipping it.
                EpgUpdater.getInstance(context).retrievedServices.clear();
                return;
            } else if (task instanceof PlainTask) {
                Intent i = new Intent(context, PrimeWidgetProvider.class);
                i.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
                context.sendBroadcast(i);
                return;
            } else if (task instanceof RequestCodeAction) {
                int requestCode = ((RequestCodeAction) task).requestCode;
                try {
                    // Cancels the notification whose id is the task's request code; any failure is
                    // ignored.
                    if (notificationManager != null) {
                        notificationManager.cancel(requestCode);
                    }
                } catch (Exception e) {
                }
                return;
            } else if (task instanceof SilentAction) {
                final Service2 service = ((SilentAction) task).source;
                // The EPG fetch is skipped, with success set to true, when the service name is
                // already in retrievedServices and the task is not visible. Otherwise the event
                // list is updated and success is left false.
                if (EpgUpdater.getInstance(context).retrievedServices.contains(service.serviceName2) && !((SilentAction) task).visible) {
                    EpgManager.logDebug("Skipping EPG for " + service.serviceName2);
                    task.success = true;
                    return;
                } else {
                    if (!((SilentAction) task).dirty) {
                        // Only non-dirty tasks advance the background progress counter.
                        BackgroundService.progress++;
                    }
                    FavoritesManager.getInstance(context).updateEventList(task.name, ((SilentAction) task).source, ((SilentAction) task).retry);
                    task.success = false;
                }

                return;
            } else if (task instanceof DataUpdateFinishedTask) {
                // Records the finish time in the short date-time format and sets the update status
                // to OK.
                PreferenceProfiles.getInstance(activity).putString("updateStatusEnd", EpgDatabase.getShortDateTimeFormat().format(new Date()));
                PreferenceProfiles.getInstance(activity).putString("updateStatus", "OK");
                return;
            } else if (task instanceof IdleTask) {
                final List<Bouquet> bouquets2 = EpgManager.getInstance(activity).getBouquets();
                if (bouquets2 != null) {
                    for (Bouquet b : bouquets2) {
                        // Only the bouquet whose reference is exactly Favoriten is checked.
                        if (!b.reference.equals("Favoriten")) {
                            continue;
                        }

                        Cursor cursor = null;

                        try {
                            cursor = EpgManager.getInstance(context).database.getEpgOverviewCursor(new Date(), b);

                            if (cursor != null) {
                                final Set<String> missing = new LinkedHashSet<String>();
                                // On an empty cursor, moveToFirst leaves it after the last row, so
                                // the loop does nothing and no MISSING_EPG event is sent.
                                cursor.moveToFirst();

                                final int iTitle = cursor.getColumnIndex("title");
                                final int iNextEvent = cursor.getColumnIndex("nextevent_title");
                                final int iServiceRef = cursor.getColumnIndex("serviceref");

                                while (!cursor.isAfterLast()) {
                                    final String title = cursor.getString(iTitle);
                                    final String next = cursor.getString(iNextEvent);
                                    // A service counts as missing when its current or next event
                                    // title is null or empty. The LinkedHashSet keeps each
                                    // reference once, in cursor order. Example: rows (A, News,
                                    // empty), (B, Film, Talk) and (A, null, null) give missing =
                                    // [A].
                                    if (title == null || next == null || title.length() == 0 || next.length() == 0) {
                                        missing.add(cursor.getString(iServiceRef));
                                    }

                                    cursor.moveToNext();
                                }

                                cursor.moveToFirst();
                                EpgManager.logDebug("Need EPG update for " + missing.size() + " channels for bouquet " + b.title);
                                for (String s : missing) {
                                    // One MISSING_EPG event per service reference.
                                    EpgManager.getInstance().notifyListeners("MISSING_EPG", s);
                                }
                            }
                        } finally {
                            // Closing in finally releases the cursor even when reading it throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }

                return;
            } else if (task instanceof NotificationTask) {
                try {
                    // Stores the title under updateStatus, using the activity's profiles when
                    // there is one.
                    if (activity == null) {
                        PreferenceProfiles.getInstance(context).putString("updateStatus", ((NotificationTask) task).title);
                    } else {
                        PreferenceProfiles.getInstance(activity).putString("updateStatus", ((NotificationTask) task).title);
                    }
                    NotificationCompat.Builder builder = ((NotificationTask) task).builder;
                    // The bar runs from 0 to 100 and the task's notificationId is the current
                    // value, so a value of 40 shows the bar 40 percent full.
                    builder.setProgress(100, ((NotificationTask) task).notificationId, false);
                    builder.setContentText(((NotificationTask) task).title);
                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                    // The fixed id 1000 makes every NotificationTask replace the same notification
                    // instead of adding a new one.
                    notificationManager.notify(1000, builder.build());
                } catch (Exception e) {

                }

                return;
            }
        } catch (Exception e) {
            EpgManager.logDebug("Executing task failed: " + task.name + " Exception: " + e.getMessage());
        }
    }

    /**
     * Counts the bouquet's services, adds that number to refreshCount and queues one widget
     * refresh broadcast. Example: a bouquet with 12 services returns 12 and raises refreshCount by
     * 12, while a null service list returns 0. The PlainTask has a fixed name, so while one is
     * still in the main queue, further calls add no second broadcast.
     */
    public final int refreshWidget(final Bouquet bouquet) {
        int count = 0;
        final List<Service2> result = EpgManager.getInstance(context).getBouquetServices(bouquet.reference);
        if (result != null) {
            for (Service2 service : result) {
                count++;
                refreshCount++;
            }
        }

        addTask(new PlainTask("Widget Refresh Trigger", Task.TaskPriority.BACKGROUND));
        return count;
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Runs each finished task's follow-up through both execute overloads, first with the activity
     * and then with the context; a null one is logged and skipped.
     * HighPriorityTaskRunner.onPostExecute calls this on the UI thread.
     */
    final void runAfterTasks(final List<Task> completedTasks) {
        for (Task t : completedTasks) {

            if (activity != null) {
                t.execute(activity);
            } else {
                EpgManager.logDebug("ERROR: doAfterTask. activity is empty");
            }

            if (context != null) {
                t.execute(context);
            } else {
                EpgManager.logDebug("ERROR: doAfterTask. context is empty");
            }
        }
    }

    public final void cancelAll() {
        EpgManager.logDebug("TaskManagerPlayer: Cancelling all");
        // Clears only the main queue. A runner that is still active finishes its current task and
        // keeps the flag set until it stops, so no second runner starts alongside it.
        tasks.clear();
        tasksProcessing = mainRunner != null && mainRunner.getStatus() != AsyncTask.Status.FINISHED;
        // Listeners are told the data update finished, while the background, snackbar and
        // high-priority work is left untouched.
        EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISHED", null);
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event) {
        // TaskManager, when it exists, hears the same event and runs the follow-up itself.
        if ("TASK_COMPLETED_DO_AFTER".equals(event.getPropertyName()) && TaskManager.instance == null) {
            // The cast relies on the event value being a Task, which holds for the events the
            // runners in this class send.
            final Task task = (Task) event.getNewValue();

            // With an activity, both overloads run on its UI thread; without one, only
            // execute(Context) runs, on the thread that delivered the event.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        task.execute(getActivity());
                        task.execute(context);
                    }
                });
            } else if (context != null) {
                task.execute(context);
            }
        }
    }

}
