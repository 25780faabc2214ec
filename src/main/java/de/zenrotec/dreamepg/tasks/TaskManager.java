/*
 * Runs app work off the UI thread through one shared manager: addTask routes each Task by its
 * class and priority into one of several queues, or starts it at once. Each queue has its own
 * runner that drains it one task at a time, and every runner hands each task to the static
 * executeTask, a long instanceof chain that does the device, database, notification or dialog work
 * and records success and message on the task. After a queued task runs, its runner sends
 * TASK_COMPLETED_DO_AFTER to the EpgManager listeners, and propertyChange here then calls the
 * task's execute overloads. Each queue has a running flag that is set before its runner starts and
 * cleared in that runner's onPostExecute, which re-checks the queue.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.BaseDownloadService;
import de.zenrotec.dreamepg.FileDownloader;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.model.Progress;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.model.Settings2;
import de.zenrotec.dreamepg.model.StorageInfo;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.parser.EpgEventHandler;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single shared instance that both getInstance overloads create or reuse; it registers itself as
 * an EpgManager listener so it can run follow-up code after each task.
 */
public final class TaskManager implements PropertyChangeListener
{
	/**
	 * Whichever getInstance overload runs first picks the constructor; later calls only swap the
	 * activity or context field.
	 */
	protected static TaskManager instance;

	/**
	 * Main sequential queue, drained by TaskRunner. Names are unique here because addTask drops a
	 * task whose name is already queued, and the runner relies on that when it removes the
	 * finished entry by name. CopyOnWriteArrayList lets addTask insert while a runner on another
	 * thread reads or iterates it.
	 */
	final CopyOnWriteArrayList<Task> taskQueue = new CopyOnWriteArrayList<Task>();

	/**
	 * BACKGROUND_MOVE tasks, drained one at a time by MoveTaskRunner; countTasksOfClass also scans
	 * it to show how many moves or copies remain.
	 */
	public final CopyOnWriteArrayList<Task> backgroundMoveQueue = new CopyOnWriteArrayList<Task>();

	/**
	 * The runner draining backgroundMoveQueue; replaced with a new instance each time
	 * processBackgroundMoveQueue starts one.
	 */
	public MoveTaskRunner backgroundMoveTask;

	private ParallelTaskRunner parallelTask;

	/**
	 * BACKGROUND_CUSTOM tasks, drained by CustomTaskRunner independently of the main queue, so
	 * they don't wait behind it.
	 */
	final CopyOnWriteArrayList<Task> backgroundCustomQueue = new CopyOnWriteArrayList<Task>();

	/**
	 * Snackbar tasks, shown one after another by SnackbarTaskRunner.
	 */
	final CopyOnWriteArrayList<Task> snackbarQueue = new CopyOnWriteArrayList<Task>();

	/**
	 * BACKGROUND_PARALLEL tasks; ParallelTaskRunner lets up to two of them run at the same time.
	 */
	final CopyOnWriteArrayList<Task> parallelQueue = new CopyOnWriteArrayList<Task>();

	/**
	 * Context for work that needs no activity; replaced on every getInstance(Context) call.
	 */
	Context context;

	/**
	 * Activity for dialogs, notifications and strings; replaced on every getInstance(Activity)
	 * call, and null when the manager was built from a plain context and no activity has been
	 * supplied since.
	 */
	protected Activity activity;

	/**
	 * Each running flag is set by its process method on the calling thread before the runner
	 * starts and cleared in that runner's onPostExecute on the main thread; a process call that
	 * finds the flag set leaves the new task to the running loop.
	 */
	boolean taskQueueRunning = false;

	public boolean backgroundMoveRunning = false;

	private boolean parallelRunning = false;

	boolean backgroundCustomRunning = false;

	boolean snackbarRunning = false;

	/**
	 * Progress value given to the per-channel NotificationTasks in scheduleEpgUpdate; it is static
	 * and only grows here, so it carries over from one update call to the next.
	 */
	public static int progressCounter;

	/**
	 * True while a snackbar is being shown; SnackbarTaskRunner waits on it, and the snackbar
	 * callback and the error paths in executeTask set it back to false.
	 */
	public static boolean snackbarActive = false;

	/**
	 * Created lazily from the first context that needs it and then reused by all notification
	 * helpers.
	 */
	private static NotificationManager notificationManager;

	/**
	 * Source of notification ids for move, copy and download notifications; it is pre-incremented,
	 * so the first id handed out is 1.
	 */
	private static int notificationCounter = 0;

	private TaskManager(Activity activity)
	{
		this.activity = activity;
		this.context = activity;
		// Resets the shared snackbar flag so a value left from an earlier instance's run does not
		// block the snackbar runner.
		TaskManager.snackbarActive = false;

		// Registration is what lets propertyChange receive the TASK_COMPLETED_DO_AFTER events the
		// runners send.
		EpgManager.getInstance(activity).addListener(this);
	}

	/**
	 * Builds the manager without an activity, for callers such as services; activity stays null
	 * until getInstance(Activity) supplies one.
	 */
	private TaskManager(Context context)
	{
		this.context = context;
		TaskManager.snackbarActive = false;

		EpgManager.getInstance(context).addListener(this);
	}

	/**
	 * Returns the shared manager pointed at this activity; the context field is set from it only
	 * when this call creates the manager.
	 */
	public static TaskManager getInstance(Activity activity)
	{
		if (TaskManager.instance == null)
		{
			TaskManager.instance = new TaskManager(activity);
		}

		TaskManager.instance.activity = activity;

		return TaskManager.instance;
	}

	/**
	 * Returns the shared manager pointed at c; the stored activity is kept, so later dialogs and
	 * snackbars still use the last activity supplied.
	 */
	public static TaskManager getInstance(Context c)
	{
		if (TaskManager.instance == null)
		{
			TaskManager.instance = new TaskManager(c);
		}

		TaskManager.instance.context = c;

		return TaskManager.instance;
	}

	/**
	 * Duplicate detection looks only at the main queue, so a name already pending in another queue
	 * is accepted again. HIGH, BACKGROUND_MOVE and BACKGROUND_CUSTOM return early; every other
	 * path ends in processTaskQueue. Any exception is logged and the task is dropped.
	 */
	public final void addTask(final Task task)
	{
		try
		{
			// Check if the task already exists
			boolean exists = false;
			// Matching is by exact name, so a repeat request with the same name, such as the
			// per-channel EPG_ tasks, collapses into the one already waiting.
			for (Task lTask : this.taskQueue)
			{
				if (lTask.name.equals(task.name))
				{
					exists = true;
					break;
				}
			}
			// If the task already exists, don't add it
			if (exists)
			{
				EpgManager.logDebug("TaskManager: Ignoring task because it already exists " + task.name);
				return;
			}

			// Snackbar tasks have their own queue
			if (task instanceof SnackbarTask)
			{
				// This branch does not return, so it also reaches processTaskQueue, which starts a
				// runner only if the main queue has work.
				EpgManager.logDebug("TaskManager: Executing snackbar task " + task.name);
				this.snackbarQueue.add(task);
				this.processSnackbarQueue();
			}
			else
			if (Task.TaskPriority.REALTIME.equals(task.priority))
			{
				// REALTIME tasks are neither queued nor run here; the task is only logged and
				// dropped.
				EpgManager.logDebug("ERROR: TaskManager: Use executeRealTimeTask");
			}
			else
			if (Task.TaskPriority.HIGH.equals(task.priority))
			{
				EpgManager.logDebug("TaskManager: Executing high prio task " + task.name);
				// Each HIGH task gets its own AsyncTask on the shared pool, with no queue or
				// running flag, so several can run together and alongside the queued runners.
				new HighPriorityTask(this, task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				return;
			}
			else
			if (Task.TaskPriority.BACKGROUND_MOVE.equals(task.priority))
			{
				EpgManager.logDebug("TaskManager: Executing background move task " + task.name);
				this.backgroundMoveQueue.add(task);
				this.processBackgroundMoveQueue();
				return;
			}
			else
			if (Task.TaskPriority.BACKGROUND_CUSTOM.equals(task.priority))
			{
				EpgManager.logDebug("TaskManager: Executing background custom task " + task.name);
				this.backgroundCustomQueue.add(task);
				this.processBackgroundCustomQueue();
				return;
			}
			else
			if (Task.TaskPriority.BACKGROUND.equals(task.priority))
			{
				EpgManager.logDebug("Taskmanager: Adding task " + task.name + " at position " + (this.taskQueue.size() + 1) + " (LAST) with prio " + task.priority);
				// BACKGROUND tasks go to the tail and run after everything already waiting.
				this.taskQueue.add(task);
			}
			else
			if (Task.TaskPriority.NORMAL_BEFORE.equals(task.priority))
			{
				EpgManager.logDebug("Taskmanager: Adding task " + task.name + " at FIRST position with prio " + task.priority);
				// NORMAL_BEFORE goes to the head and runs next, right after the task the runner is
				// executing now.
				this.taskQueue.add(0, task);
			}
			else
			// Run parallel tasks
			if (Task.TaskPriority.BACKGROUND_PARALLEL.equals(task.priority))
			{
				EpgManager.logDebug("Taskmanager: Adding parallel task " + task.name + " at position " + (this.taskQueue.size() + 1) + " with prio " + task.priority);
				// The logged position is the main queue's length, not a place in the parallel
				// queue. This branch does not return, so processTaskQueue is called as well.
				this.parallelQueue.add(task);
				this.processParallelQueue();
			}

			else
			{
				// Insert before the first queued task that is not of normal priority
				boolean found = false;
				// NORMAL and any other priority are placed after the leading run of NORMAL
				// entries. Example: [NORMAL a, NORMAL b, BACKGROUND c] puts the new task at index
				// 2, before c; [NORMAL_BEFORE x, NORMAL a] stops at index 0 and puts it ahead of
				// x.
				for (int i = 0; i < this.taskQueue.size(); i++)
				{
					// Guards get against the list having shrunk since the loop test, since runners
					// remove entries from other threads.
					if (this.taskQueue.size() > i)
					{
						Task queuedTask = this.taskQueue.get(i);
						if (!Task.TaskPriority.NORMAL.equals(queuedTask.priority))
						{
							found = true;
							EpgManager.logDebug("Taskmanager: Adding task " + task.name + " at position " + i + " with prio " + task.priority);
							this.taskQueue.add(i, task);
							break;
						}
					}
				}

				// The queue was empty or held only NORMAL tasks, so the task is appended.
				if (!found)
				{
					EpgManager.logDebug("Taskmanager: Adding task " + task.name + " at position " + (this.taskQueue.size() + 1) + " (LAST2) with prio " + task.priority);
					this.taskQueue.add(task);
				}
			}

			this.processTaskQueue();
		}
		catch (Exception e)
		{
			// The caller gets no signal of this failure, since addTask returns nothing.
			EpgManager.logDebug("Exception adding tasks");
		}
	}

	/**
	 * Starts one TaskRunner on a fresh two-thread pool when the queue has work and no runner is
	 * active. TaskRunner.onPostExecute calls back here, so tasks added after the runner's last
	 * size check still get a new runner.
	 */
	final void processTaskQueue()
	{
		if ((!this.taskQueueRunning) && (this.taskQueue.size() > 0))
		{
			this.taskQueueRunning = true;
			EpgManager.logDebug("Taskmanager: Start processing tasks");
			new TaskRunner(this).executeOnExecutor(newRunnerPool(2), new Void[]{});
		}
	}

	/**
	 * Per-runner executor: one core thread, up to size threads, a fair bounded queue of size slots
	 * and a one-minute keep-alive. allowCoreThreadTimeOut lets even the core thread end after a
	 * minute idle, so the pools created for each runner don't keep threads alive.
	 */
	static ThreadPoolExecutor newRunnerPool(int size)
	{
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, size, 1, TimeUnit.MINUTES, new ArrayBlockingQueue(size, true));
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * Same guard as processTaskQueue, but the runner uses the shared
	 * AsyncTask.THREAD_POOL_EXECUTOR and is kept in backgroundMoveTask.
	 */
	final void processBackgroundMoveQueue()
	{
		if ((!this.backgroundMoveRunning) && (this.backgroundMoveQueue.size() > 0))
		{
			this.backgroundMoveRunning = true;
			EpgManager.logDebug("Taskmanager: Start processing background move tasks");
			this.backgroundMoveTask = new MoveTaskRunner(this);
			this.backgroundMoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		}
	}

	/**
	 * Starts the coordinator that gives each parallel task its own inner AsyncTask; the
	 * coordinator itself runs on the shared AsyncTask pool.
	 */
	private void processParallelQueue()
	{
		if ((!this.parallelRunning) && (this.parallelQueue.size() > 0))
		{
			this.parallelRunning = true;
			EpgManager.logDebug("Taskmanager: Start processing background parallel tasks");
			this.parallelTask = new ParallelTaskRunner(this);
			this.parallelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		}
	}

	/**
	 * Drains the custom queue on its own fresh pool, apart from the main queue's runner.
	 */
	final void processBackgroundCustomQueue()
	{
		if ((!this.backgroundCustomRunning) && (this.backgroundCustomQueue.size() > 0))
		{
			this.backgroundCustomRunning = true;
			EpgManager.logDebug("Taskmanager: Start processing background custom tasks");
			new CustomTaskRunner(this).executeOnExecutor(newRunnerPool(2), new Void[]{});
		}
	}

	/**
	 * Only one snackbar runner runs at a time; it shows the queued snackbars one after another.
	 */
	final void processSnackbarQueue()
	{
		if ((!this.snackbarRunning) && (this.snackbarQueue.size() > 0))
		{
			this.snackbarRunning = true;
			EpgManager.logDebug("Taskmanager: Start processing snackbar tasks");
			new SnackbarTaskRunner(this).executeOnExecutor(newRunnerPool(2), new Void[]{});
		}
	}

	/**
	 * The first matching instanceof branch wins, so a class that extends another one tested here
	 * needs its branch placed before the parent's. Most device actions store the outcome with
	 * setSuccess and copy DeviceClient's last error into the message. An exception leaving a
	 * branch is logged and the task keeps whatever result it already had.
	 */
	public static void executeTask(final Task task, final Context context, final Activity activity)
	{
		EpgManager.logDebug("Executing task: " + task.name);
		// Wall-clock start; the finally block divides by 1000 with integer math, so a run of 1999
		// ms logs as 1.
		long startTime = new Date().getTime();

		try
		{
			if (task instanceof DataUpdateAction)
			{
				// notifyUser selects the single-service start event; otherwise the shared
				// BackgroundService.progress counter advances for a batch update.
				if (((DataUpdateAction) task).notifyUser)
				{
					EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_SERVICE_SINGLE", ((DataUpdateAction) task).getSource());
				}
				else
				{
					BackgroundService.progress++;
					EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_SERVICE", ((DataUpdateAction) task).getSource());
				}

				task.setSuccess(EpgManager.getInstance(context).updateEventList(task.getName(), ((DataUpdateAction) task).getSource(), ((DataUpdateAction) task).fullUpdate, ((DataUpdateAction) task).backgroundUpdate, ((DataUpdateAction) task).isNotifyUser()));
			}
			else
			if (task instanceof BouquetsChangedTask)
			{
				int profileId = PreferenceProfiles.getInstance(activity).getOtherProfileId();
				EpgManager.getInstance(context).updateBouquets(profileId, ((BouquetsChangedTask) task).notifyChange, ((BouquetsChangedTask) task).refresh);
				// The cached bouquets are cleared after the update so the next read loads the new
				// state.
				EpgManager.getInstance(context).clearBouquets();
			}
			else
			if (task instanceof BouquetsAvailableTask)
			{
				int profileId = PreferenceProfiles.getInstance(activity).getOtherProfileId();
				EpgManager.getInstance(context).updateBouquet(profileId, ((BouquetsAvailableTask) task).service);
			}
			else
			if (task instanceof DataUpdateFinishedTask)
			{
				PreferenceProfiles.getInstance(activity).putString("updateStatusEnd", EpgDatabase.getShortDateTimeFormat().format(new Date()));
				PreferenceProfiles.getInstance(activity).putString("updateStatus", "OK");
			}
			else
			if (task instanceof ServiceTask2)
			{
				EpgManager myEpgManager = EpgManager.getInstance(context);
				Bouquet b = ((ServiceTask2) task).getService();

				DeviceClient myDeviceClient = DeviceClient.getInstance();

				// Clears the last device error so an error seen after this fetch comes from it.
				myDeviceClient.setError("");
				// Fetches the current event of every service in the bouquet; the reference is
				// URL-encoded because it becomes a query parameter. The results are saved as
				// search results under the bouquet title.
				List<EpgEvent> myChannelEvents = (List<EpgEvent>) myDeviceClient.fetchEntries("/web/epgnow?bRef=" + DeviceClient.urlEncode(b.reference), new EpgEventHandler("e2event", false));
				myEpgManager.database.saveSearchResults(myChannelEvents, b.title);
				EpgManager.getInstance(context).notifyListeners("EPG_NOW_PLAYING_AVAILABLE", ((ServiceTask2) task).getService().getName());
			}
			else
			if (task instanceof SimpleTask)
			{
				EpgManager.getInstance(context).executeSearchRequests(context);
			}
			else
			if (task instanceof FlagTask)
			{
				// With the flag set, timers and then all EPG data are deleted with pauses of 5, 1
				// and 1 seconds between steps, and the database is compacted with VACUUM. A
				// failure stops the sequence without a log, but DATABASE_CLEANUP_COMPLETE is sent
				// either way. Without the flag only old EPG data is removed.
				if (((FlagTask) task).flag)
				{
					try
					{
						Thread.sleep(5000);
						EpgManager.getInstance(activity).getDatabase().deleteAllTimers();
						Thread.sleep(1000);
						EpgManager.getInstance(activity).getDatabase().deleteAllEpg();
						Thread.sleep(1000);
						EpgDatabase myDB = EpgManager.getInstance(activity).getDatabase();
						try
						{
							EpgManager.logDebug("Database vacuum");
							myDB.database.execSQL("VACUUM");
							EpgManager.logDebug("Database vacuum finished");
						}
						catch (Exception e)
						{
							EpgManager.logError("Error vaccuum", e);
						}
					}
					catch (Exception e)
					{
					}
					EpgManager.getInstance(activity).notifyListeners("DATABASE_CLEANUP_COMPLETE", null);
				}
				else
				{
					EpgManager.getInstance(activity).getDatabase().deleteOldEpgData();
				}
			}
			else
			if (task instanceof EpgUpdateTask)
			{
				// ****** UPDATE EVENTS FOR NOW NEXT ******* //
				Bouquet lService = ((EpgUpdateTask) task).service;
				EpgManager.logDebug("EPGNowNext for " + lService.getName());
				// Placeholder for events without details; taken from the activity, else the
				// context, and left empty if both are null.
				String noDetailsText = "";
				if (activity != null)
				{
					noDetailsText = activity.getString(R.string.no_details);
				}
				else
				if (context != null)
				{
					noDetailsText = context.getString(R.string.no_details);
				}

				List<EpgEvent> lEvents = DeviceClient.getInstance().getEventsNowNext(lService);
				if (lEvents != null)
				{
					EpgManager.logDebug("EPGNowNext size " + lEvents.size() + " for " + lService.getName());

					for (EpgEvent lEvent : lEvents)
					{
						String lServiceRef = lEvent.getServiceRef();

						if (lServiceRef != null)
						{
							// Events whose service reference names an alternatives list get the
							// reference of the matching known service; when none matches, the
							// event keeps its original reference.
							if (lServiceRef.contains("alternatives"))
							{
								Service2 lEntry = EpgManager.getInstance(context).findServiceByRef(lServiceRef);
								if (lEntry != null)
								{
									lEvent.setServiceRef(lEntry.getServiceRef());
								}
							}
						}
					}

					EpgManager.logDebug("EPGNowNext save for " + lService.getName());

					// The last argument is true when isAndroidTv or isTvhPlayer reports true, and
					// is passed through to the save.
					EpgManager.getInstance(context).getDatabase().saveNowEvents(lEvents, lService, noDetailsText, (EpgManager.getInstance(context).isAndroidTv() || EpgManager.getInstance(context).isTvhPlayer()));

					EpgManager.logDebug("EPGNowNext propertychange for " + lService.getName());
					EpgManager.getInstance(context).notifyListeners("EVENTLIST_NOW_NEXT", lService);
				}
				else
				{
					EpgManager.logDebug("Empty resultlist for " + lService.getName());
				}
			}
			else
			if (task instanceof PendingAction)
			{
				EpgManager.getInstance(context).getDatabase().removeDuplicateMovies(EpgManager.getInstance(context).getMovieDir(false));
			}
			else
			if (task instanceof NullAction)
			{
				DeviceClient.getInstance().applyTranscodingParams();
			}
			else
			if (task instanceof QuietAction)
			{
				Thread.sleep(200);

				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", 0);
			}
			else
			if (task instanceof ActiveAction)
			{
				try
				{
					// ****** LOCATION LOAD ******* //
					EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_OTHER", context.getString(R.string.movielocations));
					// Element 0 of the location tree holds the top folders; containers are
					// expanded to their leaves, and only leaves that are roots are scanned.
					List<Folder> rootFolders = (List<Folder>) EpgManager.getInstance(context).getLocationTree(false)[0];

					// Only the result of the last scanned location decides
					boolean foundNew = false;
					for (Folder root : rootFolders)
					{
						if (root.isContainer)
						{
							for (Folder folder : root.collectLeaves(root))
							{
								if (folder.isRoot())
								{
									foundNew = EpgManager.getInstance(context).updateLocations(folder.getPath()) > 0;
								}
							}
						}
						else
						if (root.isRoot())
						{
							foundNew = EpgManager.getInstance(context).updateLocations(root.getPath()) > 0;
						}
					}

					if (foundNew)
					{
						EpgManager.getInstance(context).notifyListeners("LOCATIONS_ADDED", null);
						EpgManager.getInstance(context).notifyListeners("MOVIE_LOCATION_CURSOR_REFRESH", null);
					}
				}
				catch (Exception e)
				{
					EpgManager.logError("Exception", e);
				}
			}
			else
			if (task instanceof MovieUpdateAction)
			{
				EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_movies));
				Thread.sleep(300);
				// notifyUser selects a scan of all movie locations with the task's done value;
				// otherwise only the task's path is reloaded.
				if (((MovieUpdateAction) task).notifyUser)
				{
					EpgManager.getInstance(context).updateMovieLocations(((MovieUpdateAction) task).done);
				}
				else
				{
					EpgManager.getInstance(context).updateMovieList(((MovieUpdateAction) task).path, true);
				}
			}
			else
			if (task instanceof PlaceholderAction)
			{
				Settings2 result = EpgManager.getInstance(context).getStatusInfo(activity);
				EpgManager.getInstance(context).notifyListeners("TUNER_INFO", result);
			}
			else
			if (task instanceof ChannelTask)
			{
				if (((ChannelTask) task).getChannel() != null)
				{
					Collections.singletonList(((ChannelTask) task).getChannel());
				}

				List<Progress> progress = DeviceClient.getInstance().getSignal();
				// Only a reply with exactly one signal entry is forwarded; null, empty or longer
				// lists send nothing.
				if ((progress != null) && (progress.size() == 1))
				{
					EpgManager.getInstance(activity).notifyListeners("SIGNAL_INFO_AVAILABLE", progress.get(0));
				}
			}

			else
			if (task instanceof MessageAction)
			{
				DeviceClient myDeviceClient = DeviceClient.getInstance();
				myDeviceClient.setError("");
				// The device is asked to clean up its finished timers first, then the matching
				// rows are removed locally.
				myDeviceClient.fetchEntries("/web/timercleanup?cleanup=true", new SimpleXmlParser("e2simplexmlresult"));

				// Delete finished timer
				EpgDatabase myDB = EpgManager.getInstance(activity).getDatabase();
				// Selects enabled timers whose end, compared as text, lies before now; this gives
				// time order only because both sides use the same dateTimeFormat.
				String myWhere = "disabled = 0  AND end < \"" + EpgDatabase.dateTimeFormat.format(new Date()) + "\"";
				myDB.database.beginTransactionNonExclusive();
				myDB.database.delete("timer", myWhere, null);
				myDB.database.setTransactionSuccessful();
				myDB.database.endTransaction();

				EpgManager.getInstance(activity).notifyListeners("TIMER_FINISHED_DELETED", null);
			}
			else
			if (task instanceof BouquetCreatedAction)
			{
				// Add a bouquet
				if (DeviceClient.getInstance().addBouquet(((BouquetCreatedAction) task).bouquetName, ((BouquetCreatedAction) task).silent))
				{
					// The refresh task has a fixed name, so several edits in a row collapse into
					// one pending refresh while it waits in the main queue.
					TaskManager.getInstance(activity).addTask(new BouquetsChangedTask("Bouquet update svc", TaskPriority.BACKGROUND, true));
					task.setSuccess(true);
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof ProviderReloadTask)
			{
				EpgManager.getInstance(context).getDatabase().saveProviders(DeviceClient.getInstance().getAllBouquets(), PreferenceProfiles.getInstance(activity).getOtherProfileId());
			}
			else
			if (task instanceof BouquetDeletedAction)
			{
				// Delete a bouquet
				if (DeviceClient.getInstance().removeBouquet(((BouquetDeletedAction) task).oldName, !((BouquetDeletedAction) task).bouquetName.startsWith("Radio: ")))
				{
					TaskManager.getInstance(activity).addTask(new BouquetsChangedTask("Bouquet update svc", TaskPriority.BACKGROUND, true));
					task.setSuccess(true);
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof ChannelTask2)
			{
				ChannelTask2 asyncTask = (ChannelTask2) task;
				// The device edit comes first; the local row is deleted and listeners are told
				// only when it succeeds, so the local list does not drop a service the device
				// kept.
				boolean result = DeviceClient.getInstance().removeService(asyncTask.title, asyncTask.getPath(), asyncTask.isTvService());
				if (result)
				{
					task.setSuccess(true);
					EpgManager.getInstance(activity).getDatabase().deleteService(asyncTask.position, asyncTask.getPath(), PreferenceProfiles.getInstance(activity).getOtherProfileId());
					EpgManager.getInstance(activity).notifyListeners("BOUQUET_SERVICE_LIST_CHANGED", null);

					EpgManager.getInstance(activity).refreshBouquets();
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof FileTask)
			{
				// Collects a support message in a dialog on the UI thread; the task's own activity
				// is preferred over the one passed in.
				final FileTask myFileTask = (FileTask) task;
				Activity a = activity;
				if (myFileTask.getActivity() != null)
				{
					a = myFileTask.getActivity();
				}

				final Activity dialogActivity = a;
				// The branch returns right after posting, so the task counts as finished before
				// the user answers; sending happens in the click handler.
				a.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(dialogActivity);
						View view = dialogActivity.getLayoutInflater().inflate(R.layout.fragment_dialog_contactsupport, null);
						dialog.setView(view);
						final EditText t = (EditText) view.findViewById(R.id.editTextSupportText);

						dialog.setTitle(R.string.contact_support_title_dialog);
						dialog.setMessage(R.string.contact_support_title);
						dialog.setPositiveButton(R.string.contact_support_send, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface d, int which)
							{
								// A blank or whitespace-only message shows a hint instead; its OK
								// button queues a new FileTask at NORMAL_BEFORE with the same key,
								// url and file, which opens this dialog again.
								if (t.getText().toString().trim().length() == 0)
								{
									AlertDialog.Builder b = new AlertDialog.Builder(dialogActivity, EpgManager.getInstance(dialogActivity).getDialogTheme());
									b.setTitle(R.string.contact_support_title_dialog);
									b.setMessage(R.string.contact_support_missing);
									b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public final void onClick(DialogInterface d, int which)
										{
											// Send request again
											TaskManager.getInstance(dialogActivity).addTask(new FileTask("Contact again", TaskPriority.NORMAL_BEFORE, myFileTask.key, myFileTask.url, dialogActivity, myFileTask.file));
										}
									});

									AlertDialog alert = b.create();
									try
									{
										alert.show();
									}
									catch (Exception et)
									{
									}

									return;
								}
								try
								{
									Intent itelefonkatalog = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
									String subject = myFileTask.key;
									try
									{
										// The subject is app name, version and type, plus a store
										// marker when isAmazon reports true and the key when set;
										// if any lookup throws, the whole subject falls back to
										// the bare key.
										subject = dialogActivity.getString(R.string.app_name) + " " + dialogActivity.getPackageManager().getPackageInfo(dialogActivity.getPackageName(), 0).versionName + " " + dialogActivity.getResources().getString(R.string.app_type);

										if (EpgManager.getInstance(dialogActivity).isAmazon())
										{
											subject = subject + " (Amazon)";
										}

										if (myFileTask.key != null)
										{
											subject = subject + " " + myFileTask.key;
										}
									}
									catch (Exception e)
									{
										subject = myFileTask.key;
									}
									itelefonkatalog.putExtra(Intent.EXTRA_SUBJECT, subject);
									String url = myFileTask.url;
									if (url == null)
									{
										url = "";
									}
									// The body is the typed text, a newline and the task's url,
									// with a null url turned into an empty string; a file, when
									// present, is attached as a stream.
									String text = t.getText().toString() + "\n" + url;
									itelefonkatalog.putExtra(Intent.EXTRA_TEXT, text);
									if (myFileTask.file != null)
									{
										itelefonkatalog.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFileTask.file));
									}

									EpgManager.logDebug("Sending to support: " + text);
									// The chooser lets the user pick the mail app; a failure to
									// start it is swallowed.
									dialogActivity.startActivity(Intent.createChooser(itelefonkatalog, dialogActivity.getString(R.string.menu_support)));
								}
								catch (Exception e)
								{
								}
							}
						});
						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});

						AlertDialog alert = dialog.create();
						try
						{
							// show can throw when the activity is no longer valid; the dialog is
							// then skipped.
							alert.show();
						}
						catch (Exception et)
						{
						}
					}
				});
			}
			else
			if (task instanceof PlaceholderTask)
			{
				EpgManager.getInstance(activity).notifyListeners("RESTART_ACTIVITY", null);
			}
			else
			if (task instanceof BouquetEditorNaAction)
			{
				BouquetEditorNaAction bouquetAction = (BouquetEditorNaAction) task;
				if (DeviceClient.getInstance().addMarker(bouquetAction.bouquet, bouquetAction.title, bouquetAction.message3))
				{
					task.setSuccess(true);
					TaskManager.getInstance(activity).addTask(new BouquetsChangedTask("Bouquet update", TaskPriority.BACKGROUND, true));
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof BqEditorTask)
			{
				BqEditorTask bouquetAction = (BqEditorTask) task;
				if (DeviceClient.getInstance().renameService(bouquetAction.getBody(), bouquetAction.getTitle(), bouquetAction.getSelection(), bouquetAction.extra, bouquetAction.enabled))
				{
					task.setSuccess(true);

					if (bouquetAction.getTitle() == null)
					{
						EpgManager.getInstance(activity).getDatabase().renameBouquet(bouquetAction.getSelection(), bouquetAction.getBody(), PreferenceProfiles.getInstance(activity).getOtherProfileId());
						EpgManager.getInstance(activity).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
						TaskManager.getInstance(activity).addTask(new BouquetsChangedTask("Bouquet update", TaskPriority.BACKGROUND, true));
					}
					else
					{
						EpgManager.getInstance(activity).getDatabase().updateServiceName(bouquetAction.getSelection(), bouquetAction.getIndex(), bouquetAction.getBody(), PreferenceProfiles.getInstance(activity).getOtherProfileId());
						EpgManager.getInstance(activity).notifyListeners("BOUQUET_SERVICE_LIST_CHANGED", null);
					}
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof EditorUnavailableTask)
			{
				// Move bouquet in database
				EditorUnavailableTask moveTask = (EditorUnavailableTask) task;
				if (DeviceClient.getInstance().moveBouquet(moveTask.getBouquetRef(), moveTask.getIndex(), moveTask.isRadio()))
				{
					task.setSuccess(true);
					EpgManager.getInstance(activity).getDatabase().moveBouquet(moveTask.getService(), moveTask.getIndex(), PreferenceProfiles.getInstance(activity).getOtherProfileId());
					TaskManager.getInstance(activity).addTask(new BouquetsChangedTask("Bouquet update", TaskPriority.BACKGROUND, true));
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof TimerStreamTask)
			{
				TimerStreamTask streamTask = (TimerStreamTask) task;
				if (DeviceClient.getInstance().moveService(streamTask.getTimer().reference, streamTask.getChannel().getServiceRef(), streamTask.getCount(), streamTask.isRepeat()))
				{
					task.setSuccess(true);
					EpgManager.getInstance(activity).getDatabase().moveService(streamTask.getChannel(), streamTask.getTimer(), streamTask.getCount(), PreferenceProfiles.getInstance(activity).getOtherProfileId());
					EpgManager.getInstance(activity).notifyListeners("BOUQUET_SERVICE_LIST_CHANGED", null);
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof BouquetEditorAction)
			{
				BouquetEditorAction bouquetEditorAction = (BouquetEditorAction) task;
				if (DeviceClient.getInstance().addServiceToBouquet(bouquetEditorAction.getOldName(), bouquetEditorAction.getNewName(), bouquetEditorAction.isNotRadio()))
				{
					task.setSuccess(true);
					EpgManager.getInstance(activity).notifyListeners("BOUQUET_SERVICE_LIST_SCROLL_DOWN", 10);
					TaskManager.getInstance(activity).addTask(new BouquetsChangedTask("Bouquet update", TaskPriority.BACKGROUND, true));
				}
				else
				{
					task.setSuccess(false);
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof SnackbarTask)
			{
				final SnackbarTask snackTask = (SnackbarTask) task;
				// Posted to the UI thread; the runner's thread returns at once and waits on
				// snackbarActive, which this runnable or the dismiss callback clears.
				activity.runOnUiThread(new Runnable()
				{
					@SuppressWarnings("deprecation")
					@Override
					public final void run()
					{
						try
						{
							// Without the main layout view there is no anchor, so the flag is
							// released and nothing is shown.
							if (snackTask.anchor.findViewById(R.id.mainLayoutView) != null)
							{
								EpgManager.logDebug("Taskmanager: Showing snackbar");
								Snackbar mSnackBar = Snackbar.make(snackTask.anchor.findViewById(R.id.mainLayoutView), snackTask.text, Snackbar.LENGTH_LONG);
								// setDuration replaces the LENGTH_LONG duration with 5000 ms.
								mSnackBar.setDuration(5000);
								mSnackBar.setActionTextColor(Color.YELLOW);

								View snackbarView = mSnackBar.getView();
								snackbarView.setBackgroundColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.colorPrimaryDarkCustom));

								// Set an Action to the Snackbar.
								if (snackTask.title != null)
								{
									// The action sends a listener event whose property name is the
									// task's details string.
									mSnackBar.setAction(snackTask.title, new View.OnClickListener()
									{
										@Override
										public final void onClick(View view)
										{
											EpgManager.getInstance(activity).notifyListeners(snackTask.details, null);
										}
									});
								}

								mSnackBar.setCallback(new Snackbar.Callback()
								{
									@Override
									public final void onDismissed(Snackbar snackbar, int event)
									{
										super.onDismissed(snackbar, event);
										// Releases SnackbarTaskRunner so the next queued snackbar
										// can be shown.
										snackbarActive = false;
										EpgManager.logDebug("Taskmanager: Dismissing snackbar");
									}

									@Override
									public final void onShown(Snackbar snackbar)
									{
										super.onShown(snackbar);
									}
								});
								mSnackBar.show();
							}
							else
							{
								TaskManager.snackbarActive = false;
							}
						}
						catch (Exception e)
						{
							TaskManager.snackbarActive = false;
						}
					}
				});
			}
			else
			if (task instanceof NoOpTask)
			{
				// Notify refresh
				EpgManager.getInstance(activity).clearBouquets();
				// Reloads bouquets for the other profile and the locations, then tells each data
				// view to refresh.
				EpgManager.getInstance(activity).loadBouquets(PreferenceProfiles.getInstance(activity).getOtherProfileId());
				EpgManager.getInstance(activity).notifyListeners("BOUQUET_DATA_CHANGED", null);
				EpgManager.getInstance(activity).loadLocations(false, false, null);
				EpgManager.getInstance(activity).notifyListeners("LOCATIONS_CHANGED", null);
				EpgManager.getInstance(activity).notifyListeners("MOVIE_DATA_AVAILABLE", null);
				EpgManager.getInstance(activity).notifyListeners("TIMER_DATA_AVAILABLE", null);
				EpgManager.getInstance(activity).notifyListeners("AUTOTIMER_DATA_AVAILABLE", null);
			}

			else
			if (task instanceof TimerRefreshAction)
			{
				// Without data yet, a progress message is shown unless isDreamPlayer is true, and
				// updateTimers receives the flag pair derived from dataAvailable in inverted
				// order.
				if (!((TimerRefreshAction) task).dataAvailable)
				{
					if (!EpgManager.getInstance(activity).isDreamPlayer())
					{
						EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_timer));
					}
				}

				boolean success = EpgManager.getInstance(context).updateTimers(!((TimerRefreshAction) task).dataAvailable, ((TimerRefreshAction) task).dataAvailable);
				task.setSuccess(success);
			}
			else
			if (task instanceof RefreshAction)
			{
				// Two independent steps: a changed task updates event movie flags from its title
				// and message, and a valid one refreshes timer movie flags.
				if (((RefreshAction) task).isChanged())
				{
					EpgManager.getInstance(context).getDatabase().updateEventMovieFlags(((RefreshAction) task).getTitle(), ((RefreshAction) task).getMessage());
				}

				if (((RefreshAction) task).isValid())
				{
					EpgManager.getInstance(context).getDatabase().updateTimerMovieFlags();
				}
			}
			else
			if (task instanceof PlayAction)
			{
				task.setSuccess(DeviceClient.getInstance().playStream(((PlayAction) task).getPath(), ((PlayAction) task).getName2(), activity));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof TagsUpdatedTask)
			{
				EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_tags));
				EpgManager.getInstance(context).updateTags();
			}
			else
			if (task instanceof BasicTask)
			{
				EpgManager.getInstance(context).notifyListeners("DEVICE_INFO_AVAILABLE", DeviceClient.getInstance().fetchDeviceInfo());
			}
			else
			if (task instanceof PlainTask)
			{
				Intent i = new Intent(context, PrimeWidgetProvider.class);
				// Explicit broadcast to the widget provider asking it to refresh its widgets.
				i.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
				context.sendBroadcast(i);
			}
			else
			if (task instanceof AutoTimerRefreshAction)
			{
				task.setSuccess(EpgManager.getInstance(context).updateAutoTimers());
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof MovieMoveSshAction)
			{
				task.setSuccess(EpgManager.getInstance(context).moveFile(((MovieMoveSshAction) task).getPath(), ((MovieMoveSshAction) task).getFileName()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof MovieRenameAction)
			{
				task.setSuccess(DeviceClient.getInstance().updateMovieMeta(((MovieRenameAction) task).getOldName(), ((MovieRenameAction) task).getPath(), ((MovieRenameAction) task).getNewPath(), ((MovieRenameAction) task).getNewName(), null, false, false));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof MovieTagsAction)
			{
				task.setSuccess(DeviceClient.getInstance().updateMovieMeta(((MovieTagsAction) task).getPath(), ((MovieTagsAction) task).getMovieRef(), null, null, ((MovieTagsAction) task).getTags(), ((MovieTagsAction) task).isAdded(), ((MovieTagsAction) task).isRemoved()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof AutoTimerParseAction)
			{
				String result = DeviceClient.getInstance().parseAutotimer();
				task.setSuccess((result != null));
				task.setMessage(result);
			}
			else
			if (task instanceof MovieMoveAction)
			{
				// Each move gets its own notification id. The count includes the running move,
				// which leaves the queue only after it finishes; with three moves left the title
				// ends in " (3 " plus the remaining string, and with one there is no suffix.
				int id = ++TaskManager.notificationCounter;
				String remaining = "";
				String event = ((MovieMoveAction) task).getMovie().getName();
				int count = TaskManager.countTasksOfClass(activity, MovieMoveAction.class.toString());
				if (count > 1)
				{
					remaining = " (" + count + " " + activity.getString(R.string.remaining) + ")";
				}
				// Display a notification
				String title = activity.getString(R.string.move_file_title) + remaining;
				NotificationCompat.Builder builder = TaskManager.startNotification(activity, id, title, event, R.drawable.ic_input_white_18dp, false, activity, false);

				// The notification stays indeterminate while the blocking move runs;
				// updateNotification then swaps in the result title and icon under the same id.
				task.setSuccess(DeviceClient.getInstance().moveFile(((MovieMoveAction) task).getPath(), ((MovieMoveAction) task).getFileName(), ((MovieMoveAction) task).getMovieId()));
				task.setMessage(DeviceClient.getInstance().getError());

				// Create a notification indicating success or failure
				title = activity.getString(R.string.move_file_success) + ": " + event;
				if (!task.isSuccess())
				{
					title = activity.getString(R.string.move_file_failed) + ": " + event;
				}
				TaskManager.updateNotification(builder, id, title, event, ((task.isSuccess()) ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp));
			}
			else
			if (task instanceof MovieCopyAction)
			{
				// Same flow as the move branch, but the file is copied with copyWithRetries and
				// the count covers queued copies.
				int id = ++TaskManager.notificationCounter;
				String remaining = "";
				String event = ((MovieCopyAction) task).getMovie().getName();
				int count = TaskManager.countTasksOfClass(activity, MovieCopyAction.class.toString());
				if (count > 1)
				{
					remaining = " (" + count + " " + activity.getString(R.string.remaining) + ")";
				}
				// Display a notification
				String title = activity.getString(R.string.copy_file_title) + remaining;
				NotificationCompat.Builder builder = TaskManager.startNotification(activity, id, title, event, R.drawable.ic_content_copy_white_24dp, false, activity, false);

				task.setSuccess(DeviceClient.getInstance().copyWithRetries(((MovieCopyAction) task).getPath(), ((MovieCopyAction) task).getFileName(), ((MovieCopyAction) task).getMovieId()));
				task.setMessage(DeviceClient.getInstance().getError());

				// Create a notification indicating success or failure
				title = activity.getString(R.string.copy_file_success) + ": " + event;
				if (!task.isSuccess())
				{
					title = activity.getString(R.string.copy_file_failed) + ": " + event;
				}
				TaskManager.updateNotification(builder, id, title, event, ((task.isSuccess()) ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp));
			}
			else
			if (task instanceof TagsUpdateTask)
			{
				// Tags are reloaded after saving whether the save succeeded or not.
				task.setSuccess(DeviceClient.getInstance().saveMovieTags(((TagsUpdateTask) task).getTags()));
				task.setMessage(DeviceClient.getInstance().getError());
				// Reload tags
				TaskManager.getInstance(activity).addTask(new TagsUpdatedTask("Update tags", TaskPriority.NORMAL));
			}
			else
			if (task instanceof PowerCommandTask)
			{
				PowerCommandTask powerTask = (PowerCommandTask) task;
				// A non-empty MAC sends wake-on-LAN to the broadcast address; otherwise the result
				// comes from EpgManager.hasProfileItems for the command.
				if (powerTask.getMac() != null && powerTask.getMac().length() > 0)
				{
					DeviceClient.getInstance();
					task.setSuccess(DeviceClient.getInstance().sendWakeOnLan(powerTask.getBroadcast(), powerTask.getMac()));
					task.setMessage("");
				}
				else
				{
					EpgManager.getInstance(context);
					task.setSuccess(EpgManager.hasProfileItems(powerTask.getCommand()));
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof FolderCreateAction)
			{
				task.setSuccess(EpgManager.getInstance(context).createFolder(((FolderCreateAction) task).getPath(), ((FolderCreateAction) task).getFolderName()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof BasicAction)
			{
				boolean result = DeviceClient.getInstance().enableVpsOpenWebif(activity);
				EpgManager.getInstance(context).notifyListeners("VPS_CHECK", result);
			}
			else
			if (task instanceof CoverUpdateTask)
			{
				EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_cover));
				EpgManager.getInstance(context).updateCovers();
			}
			else
			if (task instanceof RemoteControlTask)
			{
				task.setSuccess(EpgManager.getInstance(context).sendRemoteControl(context, ((RemoteControlTask) task).getRemote(), ((RemoteControlTask) task).isAlternate(), ((RemoteControlTask) task).getLabel()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof ZapFailedAction)
			{
				task.setSuccess(EpgManager.getInstance(context).playService(((ZapFailedAction) task).getService(), ((ZapFailedAction) task).isDialogShown()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof AutoTimerDefectAction)
			{
				List<String> lResults = EpgManager.getInstance(context).getRootBouquetTitles();
				// Success means no titles came back; otherwise the message lists them, each
				// followed by a newline.
				task.setSuccess((lResults.size() == 0));
				String message = "";
				for (String service : lResults)
				{
					message = message + service + "\n";
				}
				task.setMessage(message);
			}
			else
			if (task instanceof MessageSentTask)
			{
				task.setSuccess(EpgManager.getInstance(context).sendMessage(((MessageSentTask) task).getTarget(), ((MessageSentTask) task).getDuration(), ((MessageSentTask) task).getRetries()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof PlayLocalAction)
			{
				task.setSuccess(EpgManager.getInstance(context).isBoxReachable(((PlayLocalAction) task).getFile().getNext()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof StreamFailedTask)
			{
				task.setSuccess(EpgManager.getInstance(context).playStream(((StreamFailedTask) task).getServiceName(), activity, ((StreamFailedTask) task).isRetry(), ((StreamFailedTask) task).getUrl(), ((StreamFailedTask) task).getEvent()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof StreamPlayingTask)
			{
				StreamPlayingTask playingTask = (StreamPlayingTask) task;
				if (EpgManager.getInstance(activity).isDvbPlayer() || EpgManager.getInstance(activity).isDvbPlayerAlt())
				{
					task.setSuccess(EpgManager.getInstance(context).sendToStreamPlayer(playingTask.getChannel(), activity, playingTask.getEvent()));
					task.setMessage("");
				}
				else
				{
					task.setSuccess(EpgManager.getInstance(context).playServiceOnActivity(playingTask.getChannel(), activity, playingTask.isShown(), playingTask.getEvent()));
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof AndroidTvStreamTask)
			{
				task.setSuccess(EpgManager.getInstance(context).sendToAndroidTv(((AndroidTvStreamTask) task).getChannel(), activity, ((AndroidTvStreamTask) task).getReference(), ((AndroidTvStreamTask) task).getTitle(), ((AndroidTvStreamTask) task).getEvent()));
			}
			else
			if (task instanceof NameTask)
			{
				EpgManager.getInstance(context).searchEvents(((NameTask) task).getText());
			}
			else
			if (task instanceof TimerFlagAction)
			{
				try
				{
					if (((TimerFlagAction) task).isRecursive())
					{
						Object[] location = EpgManager.getInstance(context).getLocationTree(false);
						List<Folder> locations = (List<Folder>) location[0];
						List<String> locations2 = (List<String>) location[1];
						List<String> newLocations = new ArrayList<String>();
						List<String> deadLocations = new ArrayList<String>();
						for (Folder b : locations)
						{
							// Scan folder
							String path = b.getPath();
							PreferenceProfiles.getInstance(context).getBoolean("follow_symlinks", false);
							PreferenceProfiles.getInstance(context).getBoolean("include_subdirs", true);

							RecentPaths iHistory = (DeviceClient.getInstance().getFtpLocations(path));
							if (iHistory != null)
							{
								newLocations.addAll(iHistory.getHistory());
							}
							else
							{
								newLocations.add(b.getPath());
							}
						}

						for (String l : locations2)
						{
							if (!newLocations.contains(l))
							{
								deadLocations.add(l);
							}
						}

						if (deadLocations.size() > 0)
						{
							EpgManager.logDebug("Deleting " + deadLocations.size() + " locations.");
							EpgManager.getInstance(context).getDatabase().deleteLocations(deadLocations);
						}

						EpgManager.getInstance(context).notifyListeners("LOCATIONS_FOLDER_DELETE_FINISHED", deadLocations.size());
					}
					else
					{
						if (((TimerFlagAction) task).isEnabled())
						{
							// Clear location table
							EpgManager.getInstance(context).getDatabase().deleteAllLocations();
						}

						EpgManager.getInstance(context).updateLocations(((TimerFlagAction) task).getMessage());
						EpgManager.getInstance(context).notifyListeners("LOCATIONS_FOLDER_FINISHED", EpgManager.newLocationCount);
					}
				}
				catch (Exception e)
				{
					EpgManager.getInstance(context).notifyListeners("LOCATIONS_FOLDER_FINISHED", null);
				}
			}
			else
			if (task instanceof PlainAction)
			{
				EpgManager.getInstance(context).notifyListeners("LOCATIONS_CHANGED", null);
			}
			else
			if (task instanceof TimerAddTask)
			{
				task.setSuccess(DeviceClient.getInstance().sendTimer(((TimerAddTask) task).getTimer(), context, null, false, false));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof TimerAddAction)
			{
				task.setSuccess(DeviceClient.getInstance().sendTimer(((TimerAddAction) task).getItem().toEvent(), context, null, false, false));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof EmptyAction)
			{
				EpgManager.getInstance(context).getActiveServiceInfo(true);
			}
			else
			if (task instanceof TimerStateAction)
			{
				int quality = ((TimerStateAction) task).getPosition();

				// Limit to the 16:9 width of half the height, at most 1920
				double factor = EpgManager.getInstance(activity).getHeight2(true, null, null);
				// Caps the width at a 16:9 frame whose height is half the value returned, and at
				// 1920. Example: 1080 gives 540 * 16/9 = 960, so a quality of 1280 becomes 960;
				// 4320 gives 3840, capped to 1920.
				int screenWidth = (int) (factor / 2.0 * 1.7777777777777777);
				if (screenWidth > 1920)
				{
					screenWidth = 1920;
				}

				if (quality > screenWidth)
				{
					quality = screenWidth;
				}

				Object result = DeviceClient.getInstance().getScreenshot(((TimerStateAction) task).getSilent(), ((TimerStateAction) task).getNotify(), quality, 1);
				EpgManager.getInstance(context).notifyListeners("ACTIVE_SCREENSHOT", result);
			}
			else
			if (task instanceof IndexedAction)
			{
				// Get service reference and then download event info from device
				String serviceName = EpgManager.getInstance(context).getActiveServiceInfo(false);
				Service2 result = EpgManager.getInstance(context).findServiceByName(serviceName);
				EpgEvent event = null;

				// A found service has its now-playing event read locally; otherwise the name is
				// tried as a movie title, and the event is sent even when that yields null.
				if (result != null)
				{
					EpgManager.logDebug("Active service: " + result.getServiceName());
					event = EpgManager.getInstance(context).getDatabase().getNowPlayingEventInfo(result.getServiceRef(), serviceName, context.getString(R.string.no_details));
				}
				else
				{
					EpgManager.logDebug("Active service empty: " + serviceName);
					event = EpgManager.getInstance(context).getDatabase().getMovieByTitle(serviceName);
				}

				EpgManager.getInstance(context).notifyListeners("ACTIVE_EVENT_INFORMATION", event);
			}
			else
			if (task instanceof TimerUpdateAction)
			{
				TimerUpdateAction updateTimerAction = (TimerUpdateAction) task;
				task.setSuccess(DeviceClient.getInstance().saveTimer(updateTimerAction.getTimer(), updateTimerAction.getOriginalTimer(), context));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof AutoTimerAddAction)
			{
				AutoTimerAddAction updateTimerAction = (AutoTimerAddAction) task;
				task.setSuccess(DeviceClient.getInstance().saveAutotimer(updateTimerAction.getAutoTimer(), null));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof AutoTimerChangeTask)
			{
				AutoTimerChangeTask updateTimerAction = (AutoTimerChangeTask) task;
				task.setSuccess(DeviceClient.getInstance().saveAutotimer(updateTimerAction.getUpdatedTimer(), updateTimerAction.getOriginalTimer()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof TimerDeleteAction)
			{
				TimerEntry timer = EpgManager.getInstance(context).findTimerFor(((TimerDeleteAction) task).getTimer());
				// A timer already in error state locally counts as deleted without asking the
				// device.
				if (timer != null && timer.isError())
				{
					task.setSuccess(true);
				}
				else
				{
					task.setSuccess(DeviceClient.getInstance().deleteTimer(((TimerDeleteAction) task).getTimer()));
					task.setMessage(DeviceClient.getInstance().getError());
				}
			}
			else
			if (task instanceof AutoTimerDeleteAction)
			{
				task.setSuccess(DeviceClient.getInstance().removeAutotimer(((AutoTimerDeleteAction) task).getAutoTimer()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof MovieDeleteAction)
			{
				task.setSuccess(DeviceClient.getInstance().deleteRecording(((MovieDeleteAction) task).getPath()));
				task.setMessage(DeviceClient.getInstance().getError());
			}
			else
			if (task instanceof ChannelSelectAction)
			{
				EpgManager.getInstance(context).updateMovieList(EpgManager.getInstance(activity).getTrashDir(), true);
				EpgManager.getInstance(context).deleteTrashMovies(activity, ((ChannelSelectAction) task).getView2());
			}
			else
			if (task instanceof ProgressNotificationTask)
			{
				// Uses the activity when present, else the context, and a determinate bar starting
				// at 0 of 100.
				TaskManager.startNotification((activity == null) ? context : activity, ((ProgressNotificationTask) task).getNotificationId(), ((ProgressNotificationTask) task).getTitle(), ((ProgressNotificationTask) task).getMessage(), R.drawable.ic_swap_vertical_circle_white_24dp, false, activity, true);
			}
			else
			if (task instanceof RequestCodeAction)
			{
				TaskManager.cancelNotification(((RequestCodeAction) task).getRequestCode());
			}
			else
			// Take the background service out of the foreground
			if (task instanceof ServiceTask)
			{
				// stopForeground(true) also removes the service's foreground notification.
				EpgManager.logDebug("BackgroundService: stop notification");
				((ServiceTask) task).getService().stopForeground(true);
			}
			// ****** FREE SPACE TASK ******* //
			else
			if (task instanceof FreeSpaceTask)
			{
				Receiver info = DeviceClient.getInstance().fetchDeviceInfo();
				((FreeSpaceTask) task).setFreeSpace(info);
				task.setSuccess((info != null));
			}
			// ****** SPACE NOTE ******* //
			else
			if (task instanceof PlainTask2)
			{
				// The warning threshold comes from preferences with default "10"; a value that
				// isn't an integer throws NumberFormatException, which the outer catch logs.
				int warnSpace = Integer.valueOf(PreferenceProfiles.getInstance().getString("movie_freespace", "10"));
				Receiver info = DeviceClient.getInstance().fetchDeviceInfo();
				if (info != null)
				{
					if (info.getVolumes() != null)
					{
						// Each low volume gets its own id from 1892 upward in getVolumes order, so
						// a later check that sees the same order replaces earlier warnings instead
						// of adding more.
						int counter = 1892;
						for (StorageInfo vol : info.getVolumes())
						{
							// A volume is reported when getSizeInGb is below the threshold, e.g. 8
							// against 10.
							if (vol.getSizeInGb() < warnSpace)
							{
								Intent notificationIntent = new Intent(activity, MainActivity.class);
								PendingIntent intent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);

								String message = vol.getMountPoint() + " " + vol.getSizeText() + " / " + vol.getDevice();

								Notification n = new NotificationCompat.Builder(activity, "default").setContentTitle(activity.getString(R.string.outofdiskspace)).setContentText(message).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true).setContentIntent(intent).build();
								// Show notification
								NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.notify(counter, n);
								counter++;
							}
						}
					}
				}
				task.setSuccess(true);
			}
			else
			if (task instanceof NotificationTask)
			{
				try
				{
					PreferenceProfiles.getInstance((activity == null) ? context : activity).putString("updateStatus", ((NotificationTask) task).getTitle());
					NotificationCompat.Builder mBuilder = ((NotificationTask) task).getBuilder();
					// The notification id field is used as the progress value on a 0 to 100 bar.
					mBuilder.setProgress(100, ((NotificationTask) task).getNotificationId(), false);
					mBuilder.setContentText(((NotificationTask) task).getTitle());

					if (TaskManager.notificationManager == null)
					{
						TaskManager.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					}
					// Fixed id 1000, so each status step replaces the previous notification
					// instead of adding one.
					TaskManager.notificationManager.notify(1000, mBuilder.build());
				}
				catch (Exception e)
				{
				}
			}
			// ****** DOWNLOAD ON SPECIFIC URI ******* //
			else
			if (task instanceof DownloadTask)
			{
				// The counter goes up once here; the URI branch raises it again for its own
				// notification id, and the service branch passes this value as the ID extra.
				EpgManager.enabledFlag = false;
				TaskManager.notificationCounter++;

				if (((DownloadTask) task).getUri() != null)
				{
					// Use SAF
					try
					{

						EpgManager.enabledFlag = false;
						// With a URI, this thread writes the file through the content resolver
						// into the stream the user picked.
						OutputStream out = activity.getContentResolver().openOutputStream(((DownloadTask) task).getUri());

						int id = ++TaskManager.notificationCounter;
						// Display a notification
						String file = ((DownloadTask) task).getFileName();
						if (file != null && file.contains("/"))
						{
							// Only the last path segment is shown, e.g. "movies/a.ts" becomes
							// "a.ts".
							file = file.substring(file.lastIndexOf("/") + 1);
						}
						String title = activity.getString(R.string.downloading_file);
						NotificationCompat.Builder builder = TaskManager.startNotification(activity, id, title, file, R.drawable.ic_save_white_24dp, true, activity, true);

						new FileDownloader();
						task.setSuccess(FileDownloader.download(activity, ((DownloadTask) task).getUrl(), null, ((DownloadTask) task).getFileName(), builder, TaskManager.notificationManager, id, ((DownloadTask) task).getSize(), out));
						task.setMessage(FileDownloader.lastError);

						// Create a notification indicating success or failure
						int drawable = (task.isSuccess()) ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
						title = activity.getString(R.string.download_ok_title) + ": " + ((DownloadTask) task).getFileName();
						if (!task.isSuccess())
						{
							// A failure title also carries FileDownloader.lastError and is shown
							// in both the notification and a dialog.
							title = activity.getString(R.string.download_failed_title) + ": " + ((DownloadTask) task).getFileName() + " - " + FileDownloader.lastError;
						}
						String downloadedTitle = ((DownloadTask) task).getFileName();
						String downloadedPath = ((DownloadTask) task).getPath() + ((DownloadTask) task).getFileName();
						TaskManager.updateNotification(builder, id, title, downloadedTitle, drawable);
						if (!task.isSuccess())
						{
							// Display error
							final String notificationTitle = title;
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public final void run()
								{
									AlertDialog.Builder b = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
									b.setTitle(R.string.download_failed_title);
									b.setMessage(notificationTitle);
									b.setNegativeButton(R.string.close, null);
									AlertDialog alert = b.create();
									try
									{
										alert.show();
									}
									catch (Exception e)
									{
									}
								}
							});
						}
					}
					catch (Exception e)
					{
						EpgManager.logError("DownloadFileTaskService", e);
					}
				}
				else
				{
					// Let the download service write the file
					Intent mServiceIntent = new Intent(context, TaskManager.getActivityClass(activity));
					// Without a URI the work goes to the download service class chosen by
					// getActivityClass, with size and id passed as strings.
					mServiceIntent.putExtra("URI", ((DownloadTask) task).getUrl());
					mServiceIntent.putExtra("DIRECTORY", ((DownloadTask) task).getPath());
					mServiceIntent.putExtra("FILENAME", ((DownloadTask) task).getFileName());
					mServiceIntent.putExtra("SIZE", "" + ((DownloadTask) task).getSize());
					mServiceIntent.putExtra("ID", "" + TaskManager.notificationCounter);
					activity.startService(mServiceIntent);
				}
			}

			else
			if (task instanceof RecordingTask)
			{
				// Same notification flow as the URI download, but FileDownloader gets the task's
				// title, path and file name and no output stream.
				EpgManager.enabledFlag = false;
				int id = ++TaskManager.notificationCounter;
				// Display a notification
				String file3 = ((RecordingTask) task).getFileName();
				if (file3 != null && file3.contains("/"))
				{
					file3 = file3.substring(file3.lastIndexOf("/") + 1);
				}
				String title = activity.getString(R.string.downloading_file);
				NotificationCompat.Builder builder = TaskManager.startNotification(activity, id, title, file3, R.drawable.ic_save_white_24dp, true, activity, true);

				new FileDownloader();
				task.setSuccess(FileDownloader.download(activity, ((RecordingTask) task).getTitle(), ((RecordingTask) task).getPath(), ((RecordingTask) task).getFileName(), builder, TaskManager.notificationManager, id, ((RecordingTask) task).getSize(), null));
				task.setMessage(FileDownloader.lastError);

				// Create a notification indicating success or failure
				int drawable = (task.isSuccess()) ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
				title = activity.getString(R.string.download_ok_title) + ": " + ((RecordingTask) task).getFileName();
				if (!task.isSuccess())
				{
					title = activity.getString(R.string.download_failed_title) + ": " + ((RecordingTask) task).getFileName() + " - " + FileDownloader.lastError;
				}
				String file6 = ((RecordingTask) task).getFileName();
				String recordingPath = ((RecordingTask) task).getPath() + ((RecordingTask) task).getFileName();
				TaskManager.updateNotification(builder, id, title, file6, drawable);
				if (!task.isSuccess())
				{
					// Display error
					final String notificationTitle = title;
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public final void run()
						{
							AlertDialog.Builder b = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
							b.setTitle(R.string.download_failed_title);
							b.setMessage(notificationTitle);
							b.setNegativeButton(R.string.close, null);
							AlertDialog alert = b.create();
							try
							{
								alert.show();
							}
							catch (Exception e)
							{
							}
						}
					});
				}
			}

		}
		catch (Exception e)
		{
			EpgManager.logError("Executing task failed: " + task.getName(), e);
		}
		finally
		{
			long endTime = new Date().getTime();
			long duration = (endTime - startTime) / 1000;
			EpgManager.logDebug("Executing task finished: " + task.getName() + " [Duration: " + duration + "]");
		}
	}

	/**
	 * MainActivity can supply its own download service class; any other activity, or null, falls
	 * back to BaseDownloadService.
	 */
	private static Class<?> getActivityClass(Activity a)
	{
		if (a instanceof MainActivity)
		{
			return ((MainActivity) a).getDownloadServiceClass();
		}
		else
		{
			return BaseDownloadService.class;
		}
	}

	/**
	 * Activity that a download notification opens; the same fallback rule as getActivityClass
	 * applies.
	 */
	private static Class<?> getDetailActivityClass(Activity a)
	{
		if (a instanceof MainActivity)
		{
			return ((MainActivity) a).getActivityClass();
		}
		else
		{
			return MainActivity.class;
		}
	}

	/**
	 * Posts a notification and returns its builder so updateNotification can later rewrite it
	 * under the same id; it is not auto-cancelled while the work runs. On any exception it logs
	 * and returns null, and updateNotification then fails inside its own try, so no result
	 * notification appears.
	 */
	private static NotificationCompat.Builder startNotification(Context context, int id, String title, String message, int icon, boolean download, Activity activity, boolean progress)
	{
		try
		{
			if (TaskManager.notificationManager == null)
			{
				TaskManager.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default");
			mBuilder.setContentTitle(title).setContentText(message).setSmallIcon(icon);
			mBuilder.setTicker(title);
			mBuilder.setAutoCancel(false);
			if (download)
			{
				// Download notifications open the detail activity with DOWNLOAD, ID and a
				// timestamp extra, built through a task stack so back navigation follows the
				// activity's parents.
				Intent resultIntent = new Intent(context, TaskManager.getDetailActivityClass(activity));
				resultIntent.putExtra("DOWNLOAD", download);
				resultIntent.putExtra("ID", id);
				resultIntent.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));
				resultIntent.setAction("DOWNLOAD");

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(TaskManager.getDetailActivityClass(activity));
				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
			}

			// progress true gives a determinate bar at 0 of 100 for callers that update it; false
			// gives an indeterminate bar.
			if (progress)
			{
				mBuilder.setProgress(100, 0, false);
			}
			else
			{
				mBuilder.setProgress(0, 0, true);
			}

			TaskManager.notificationManager.notify(id, mBuilder.build());

			return mBuilder;
		}
		catch (Exception e)
		{
			EpgManager.logError("Exception startNotification", e);
		}

		return null;
	}

	/**
	 * Puts a notification in its final state: no progress bar, no click target, dismissable by
	 * tap. It uses the manager set up by startNotification, so it needs an earlier successful
	 * start.
	 */
	private static void updateNotification(NotificationCompat.Builder mBuilder, int id, String title, String message, int icon)
	{
		try
		{
			mBuilder.setProgress(0, 0, false);
			mBuilder.setContentTitle(title).setContentText(message);
			mBuilder.setSmallIcon(icon);
			mBuilder.setTicker(title);
			mBuilder.setContentIntent(null);
			mBuilder.setAutoCancel(true);
			// Show the updated notification
			TaskManager.notificationManager.notify(id, mBuilder.build());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Does nothing until a notification helper has created the manager.
	 */
	public static void cancelNotification(int id)
	{
		try
		{
			if (TaskManager.notificationManager != null)
			{
				TaskManager.notificationManager.cancel(id);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Counts queued tasks of one class in the move queue and the main queue. className is the
	 * Class.toString() form, "class " plus the full name, which is what getClass().toString()
	 * gives for each task.
	 */
	private static int countTasksOfClass(Activity a, String className)
	{
		int found = 0;
		TaskManager mTaskManager = TaskManager.getInstance(a);
		for (int i = 0; i < mTaskManager.backgroundMoveQueue.size(); i++)
		{
			if (((Task) mTaskManager.backgroundMoveQueue.get(i)).getClass().toString().equals(className))
			{
				found++;
			}
		}
		for (int i = 0; i < mTaskManager.taskQueue.size(); i++)
		{
			if (((Task) mTaskManager.taskQueue.get(i)).getClass().toString().equals(className))
			{
				found++;
			}
		}

		return found;
	}

	/**
	 * Removes the first main-queue task and the first move-queue task with this name; a task a
	 * runner is executing at that moment still runs to its end.
	 */
	public final void removeTaskById(String id)
	{
		for (Task task : this.taskQueue)
		{
			if (id.equals(task.name))
			{
				this.taskQueue.remove(task);
				break;
			}
		}

		for (Task task : this.backgroundMoveQueue)
		{
			if (id.equals(task.name))
			{
				this.backgroundMoveQueue.remove(task);
				return;
			}
		}
	}

	public final void scheduleTask(final Task task)
	{
		// Delay task by 5 seconds
		EpgManager.logDebug("Delayed task added " + task.name);
		// new Handler() binds to the calling thread's Looper, so this needs a thread that has one,
		// such as the main thread. After 5 seconds the task goes through addTask, so duplicate
		// checks and routing apply then, not now.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public final void run()
			{
				EpgManager.logDebug("Delayed task executed " + task.name);
				TaskManager.this.addTask(task);
			}
		}, 5000);
	}

	/**
	 * For each service of the bouquet it queues a status step and an EPG download, both BACKGROUND
	 * so they run in order at the tail, then a search pass, a zap on full updates and a widget
	 * refresh. Returns how many channels were queued.
	 */
	public final int scheduleEpgUpdate(Bouquet item, boolean fullUpdate, boolean showEpgProgress, boolean silent, NotificationCompat.Builder mBuilder, int preview)
	{
		int execute = 0;
		// Update all channel data
		List<Service2> channels = EpgManager.getInstance(context).getBouquetServices(item.reference);
		// Execute update
		if (channels != null)
		{
			for (Service2 channel : channels)
			{
				// Names carry the channel name, so a channel already waiting is skipped by
				// addTask, while the different prefixes keep the two tasks of one channel apart.
				this.addTask(new NotificationTask("Status Update EPG_" + channel.serviceName2, TaskPriority.BACKGROUND, channel.serviceName2, mBuilder, TaskManager.progressCounter));
				this.addTask(new DataUpdateAction("EPG_" + channel.serviceName2, TaskPriority.BACKGROUND, channel, fullUpdate, showEpgProgress, silent, false, false));

				execute++;
				TaskManager.progressCounter++;
				// The limit is tested after counting, so preview + 1 channels are queued: preview
				// 5 stops after the sixth with execute 6. A preview of 0 or less sets no limit.
				if (preview > 0 && execute > preview)
				{
					break;
				}
			}

			this.addTask(new SimpleTask("SearchRequest", TaskPriority.BACKGROUND));

			if (fullUpdate && !channels.isEmpty())
			{
				// Needs at least one channel, so an empty list skips this step.
				this.addTask(new ZapFailedAction("Zap", TaskPriority.BACKGROUND, channels.get(0)));
			}
		}

		// Queued even when the bouquet has no service list.
		this.addTask(new PlainTask("Widget Refresh Trigger", TaskPriority.BACKGROUND));
		return execute;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event)
	{
		// Runners send this event after each queued task. With an activity the follow-up runs on
		// the UI thread, first with the activity and then with the context; without one only the
		// context overload runs, on the thread that sent the event.
		if ("TASK_COMPLETED_DO_AFTER".equals(event.getPropertyName()))
		{
			// Execute after task code
			final Task task = (Task) event.getNewValue();
			if (this.activity != null)
			{
				this.activity.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						task.execute(TaskManager.this.getActivity());
						task.execute(TaskManager.this.context);
					}
				});
			}
			else
			if (this.context != null)
			{
				task.execute(this.context);
			}
		}
	}

	public final Activity getActivity()
	{
		return this.activity;
	}

	/**
	 * Only the main queue is cleared. A running TaskRunner ends once the queue is empty, and
	 * then clears its running flag itself.
	 */
	public final void cancelAll()
	{
		EpgManager.logDebug("Taskmanager: Cancelling all");
		this.taskQueue.clear();
		// Listeners hear that the update finished even though a task already running keeps going
		// until it returns.
		EpgManager.getInstance(this.context).notifyListeners("DATA_UPDATE_FINISHED", null);
	}

	/**
	 * Called by HighPriorityTask from onPostExecute on the main thread, in place of the listener
	 * event the queue runners send. Each task gets the activity overload and then the context
	 * overload; a missing one is only logged.
	 */
	final void runAfterTasks(List<Task> completedTasks)
	{
		for (Task task : completedTasks)
		{
			if (this.activity != null)
			{
				task.execute(this.activity);
			}
			else
			{
				EpgManager.logDebug("ERROR: doAfterTask. activity is empty");
			}

			if (this.context != null)
			{
				task.execute(this.context);
			}
			else
			{
				EpgManager.logDebug("ERROR: doAfterTask. context is empty");
			}
		}
	}

	/**
	 * Drains backgroundCustomQueue on a background thread until it is empty, sending
	 * TASK_COMPLETED_DO_AFTER after each task.
	 */
	static final class CustomTaskRunner extends AsyncTask<Void, Task, Void>
	{
		private final List<Task>	completedTasks	= new ArrayList<Task>();

		private final TaskManager	manager;

		CustomTaskRunner(TaskManager mgr)
		{
			this.manager = mgr;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			while (this.manager.backgroundCustomQueue.size() > 0)
			{
				// Use the first item in the list
				Task task = this.manager.backgroundCustomQueue.get(0);
				TaskManager.executeTask(task, this.manager.context, this.manager.getActivity());
				this.completedTasks.add(task);

				// Remove the first entry with the same name
				for (int i = 0; i < this.manager.backgroundCustomQueue.size(); i++)
				{
					// Removes the first entry with the finished task's name; this queue is only
					// appended to, so that is the head that just ran unless a same-named entry was
					// removed meanwhile.
					if (this.manager.backgroundCustomQueue.get(i).name.equals(task.name))
					{
						this.manager.backgroundCustomQueue.remove(i);
						break;
					}
				}

				if (this.manager.getActivity() != null)
				{
					EpgManager.getInstance(this.manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
				}
				else
				{
					EpgManager.getInstance(this.manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
				}
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: Stopped processing background custom tasks");
			// Cleared on the main thread, then the queue is re-checked so a task added after the
			// loop's last size check still gets a runner.
			this.manager.backgroundCustomRunning = false;
			this.manager.processBackgroundCustomQueue();
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

	/**
	 * Runs one HIGH task; completedTasks holds just that task for runAfterTasks.
	 */
	static final class HighPriorityTask extends AsyncTask<Void, Task, Void>
	{
		private final List<Task>	completedTasks	= new ArrayList<Task>();

		private final TaskManager	manager;

		private final Task			task;

		HighPriorityTask(TaskManager mgr, Task task)
		{
			this.manager = mgr;
			this.task = task;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			TaskManager.executeTask(this.task, this.manager.context, this.manager.getActivity());
			this.completedTasks.add(this.task);
			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: Stopped high prio task " + this.task.name);
			this.manager.runAfterTasks(this.completedTasks);
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

	/**
	 * Public so code outside the package can reach the running instance through
	 * backgroundMoveTask.
	 */
	public static final class MoveTaskRunner extends AsyncTask<Void, Task, Void>
	{
		private final List<Task>	completedTasks	= new ArrayList<Task>();

		private final TaskManager	manager;

		MoveTaskRunner(TaskManager mgr)
		{
			this.manager = mgr;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			// Moves run strictly one after another, so the remaining count from countTasksOfClass
			// drops by one per finished move.
			while (this.manager.backgroundMoveQueue.size() > 0)
			{
				// Use the first item in the list
				Task task = this.manager.backgroundMoveQueue.get(0);
				TaskManager.executeTask(task, this.manager.context, this.manager.getActivity());
				this.completedTasks.add(task);

				// Remove the first entry with the same name
				for (int i = 0; i < this.manager.backgroundMoveQueue.size(); i++)
				{
					if (this.manager.backgroundMoveQueue.get(i).name.equals(task.name))
					{
						this.manager.backgroundMoveQueue.remove(i);
						break;
					}
				}

				if (this.manager.getActivity() != null)
				{
					EpgManager.getInstance(this.manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
				}
				else
				{
					EpgManager.getInstance(this.manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
				}
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: Stopped processing background move tasks");
			this.manager.backgroundMoveRunning = false;
			this.manager.processBackgroundMoveQueue();
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

	/**
	 * Coordinates the parallel queue: each task runs in its own ParallelInnerTask on a fresh
	 * three-thread pool, with at most two in flight.
	 */
	static final class ParallelTaskRunner extends AsyncTask<Void, Task, Void>
	{
		final List<Task>			completedTasks	= new ArrayList<Task>();

		final TaskManager			manager;

		List<ParallelInnerTask>	innerTasks		= new CopyOnWriteArrayList<ParallelInnerTask>();

		ParallelTaskRunner(TaskManager mgr)
		{
			this.manager = mgr;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			while (this.manager.parallelQueue.size() > 0)
			{
				// Use the first item in the list
				Task task = this.manager.parallelQueue.get(0);
				ParallelInnerTask t = new ParallelInnerTask(this, task, this.manager.getActivity());
				this.innerTasks.add(t);
				t.executeOnExecutor(newRunnerPool(3), new Void[]{});

				// After a launch, waits in 1 s steps while two inner tasks are in flight; they
				// leave innerTasks in their onPostExecute on the main thread. Example with A, B,
				// C: A starts, B starts and the loop waits until one ends, then C starts.
				while (this.innerTasks.size() >= 2)
				{
					EpgManager.logDebug("Waiting for parallel task queue size " + this.innerTasks.size());
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}

				// Remove the first entry with the same name
				for (int i = 0; i < this.manager.parallelQueue.size(); i++)
				{
					// A task leaves the queue after it is launched, not after it finishes, so the
					// outer loop ends once the last one starts and onPostExecute can run while
					// inner tasks still work.
					if (this.manager.parallelQueue.get(i).name.equals(task.name))
					{
						this.manager.parallelQueue.remove(i);
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: Stopped processing background parallel tasks");
			this.manager.parallelRunning = false;
			this.manager.processParallelQueue();
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

	/**
	 * Runs one parallel task and reports back to its coordinator.
	 */
	static final class ParallelInnerTask extends AsyncTask<Void, Task, Void>
	{
		private final Task			task;

		private final Activity		activity;

		private final ParallelTaskRunner	parentRunner;

		ParallelInnerTask(ParallelTaskRunner parent, Task task, Activity a)
		{
			this.task = task;
			this.activity = a;
			this.parentRunner = parent;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			EpgManager.logDebug("Taskmanager: UpdateAsyncParallelInnerTask: Execute 1");
			// The activity captured at launch serves as both context and activity for executeTask.
			TaskManager.executeTask(this.task, this.activity, this.activity);
			EpgManager.logDebug("Taskmanager: UpdateAsyncParallelInnerTask: Execute 2");

			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: onParallelTaskCompleted");
			// Frees a slot for the coordinator's wait loop; this runs on the main thread.
			this.parentRunner.innerTasks.remove(this);
			this.parentRunner.completedTasks.add(this.task);
			if (this.parentRunner.manager.getActivity() != null)
			{
				EpgManager.getInstance(this.parentRunner.manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", this.task);
			}
			else
			{
				EpgManager.getInstance(this.parentRunner.manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", this.task);
			}
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

	/**
	 * Drains the main queue in order on its own pool. A task stays queued while it runs, so
	 * addTask keeps ignoring a repeat of its name until it is done.
	 */
	static final class TaskRunner extends AsyncTask<Void, Task, Void>
	{
		private final List<Task>	completedTasks	= new ArrayList<Task>();

		private final TaskManager	manager;

		TaskRunner(TaskManager mgr)
		{
			this.manager = mgr;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			// A failure outside executeTask ends the loop without a log; onPostExecute still
			// clears the flag and calls processTaskQueue, which starts a new runner if tasks
			// remain.
			try
			{
				while (this.manager.taskQueue.size() > 0)
				{
					// Use the first item in the list
					Task task = this.manager.taskQueue.get(0);
					TaskManager.executeTask(task, this.manager.context, this.manager.getActivity());
					this.completedTasks.add(task);

					// Remove the first entry with the same name
					for (int i = 0; i < this.manager.taskQueue.size(); i++)
					{
						// Removal is by name, not index 0: a NORMAL_BEFORE task inserted during
						// the run shifts this one to index 1, and names are unique in this queue,
						// so the search still removes the finished task.
						if (this.manager.taskQueue.get(i).name.equals(task.name))
						{
							this.manager.taskQueue.remove(i);
							break;
						}
					}

					if (this.manager.getActivity() != null)
					{
						EpgManager.getInstance(this.manager.getActivity()).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
					}
					else
					{
						EpgManager.getInstance(this.manager.context).notifyListeners("TASK_COMPLETED_DO_AFTER", task);
					}
				}
			}
			catch (Exception e)
			{
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: Stopped processing tasks");
			this.manager.taskQueueRunning = false;
			this.manager.processTaskQueue();
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

	/**
	 * Shows queued snackbars one at a time, using snackbarActive as a handshake with the UI
	 * thread.
	 */
	static final class SnackbarTaskRunner extends AsyncTask<Void, Task, Void>
	{
		private final List<Task>	completedTasks	= new ArrayList<Task>();

		private final TaskManager	manager;

		SnackbarTaskRunner(TaskManager mgr)
		{
			this.manager = mgr;
		}

		@Override
		protected final Void doInBackground(Void[] params)
		{
			while (this.manager.snackbarQueue.size() > 0)
			{
				// Wait for the active snackbar to dismiss
				while (TaskManager.snackbarActive)
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
					}
				}
				// Claimed before executeTask posts the snackbar, so the next loop waits until the
				// UI side clears the flag on dismissal or failure.
				TaskManager.snackbarActive = true;

				// Use the first item in the list
				Task task = this.manager.snackbarQueue.get(0);
				TaskManager.executeTask(task, this.manager.context, this.manager.getActivity());
				this.completedTasks.add(task);

				// Remove the first entry with the same name
				for (int i = 0; i < this.manager.snackbarQueue.size(); i++)
				{
					if (this.manager.snackbarQueue.get(i).name.equals(task.name))
					{
						this.manager.snackbarQueue.remove(i);
						break;
					}
				}
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			EpgManager.logDebug("Taskmanager: Stopped processing snackbar tasks");
			this.manager.snackbarRunning = false;
			this.manager.processSnackbarQueue();
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}
}
