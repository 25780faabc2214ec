/*
 * Loads recorded-movie rows from the database on a background task and binds each row into a list
 * item showing title, date, length, size, viewing progress, a cover or channel logo, and a short
 * description. The constructor reads display preferences, fills the static sort order on first use
 * and, when asked, starts a MovieQueryTask. The task calls loadCursor off the UI thread, where the
 * list view's id picks the query, and loadCursor also preloads picons and publishes count and size
 * totals to listeners. onPostExecute then swaps the cursor in, restores the saved scroll position
 * and sets the empty text. bindView relies on a holder from createViewHolder whose cached column
 * indexes also drive createEvent.
 */
package de.zenrotec.dreamepg.movies;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Measurement;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.search.EventSearchAdapter;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public final class MovieListViewAdapter extends BaseCursorAdapter {

	/**
	 * Shared by every instance; -1 means the "movie_sort" preference has not been read yet. The
	 * first constructor reads it, and onPositionSelected overwrites it for later queries.
	 */
	public static int sortOrder = -1;
	String queryText;
	final TextView emptyView;
	private final boolean showProgress;
	private boolean showCoverList;
	private boolean filterEnabled;
	private boolean logoEnabled;
	/**
	 * Taken from the ListView id: 0 lists the trash folder, 1 all movies, 2 the default movie
	 * folder or a search when searchText is set, and higher values index the recent-location
	 * history offset by 2.
	 */
	private int listMode;
	private String searchText = null;
	private EpgEvent filterInfo;
	private final Context appContext;
	/**
	 * 30 dp in pixels, given to the placeholder view whenever the progress bar is shown.
	 */
	private int thumbnailSize;

	/**
	 * Standard constructor.
	 */
	public MovieListViewAdapter(final Context context, final int layout, final String[] from, final int[] to, final Activity activity, final DreamFragment f, final ListView l, final String q, final EpgEvent filter, final TextView emptyView, final boolean filterEnabled,
			final boolean logoEnabled, final String r, final boolean loadMovies) {
		super(context, layout, from, to, activity, f, l);
		this.listKey = r;
		this.searchText = q;
		this.emptyView = emptyView;
		this.filterInfo = filter;
		this.filterEnabled = filterEnabled;
		this.logoEnabled = logoEnabled;
		this.appContext = context;
		this.listMode = l.getId();
		this.thumbnailSize = EpgManager.dpToPx(30);
		this.showProgress = PreferenceProfiles.getInstance(context).getBoolean("check_show_progress", true);
		this.showCoverList = PreferenceProfiles.getInstance().getBoolean("check_show_cover_list", true);

		if (sortOrder == -1) {
			try {
				// The preference is stored as a string, so a non-numeric value lands in the catch
				// and falls back to 3.
				sortOrder = Integer.valueOf(PreferenceProfiles.getInstance(context).getString("movie_sort", "3"));
			} catch (Exception e) {
				sortOrder = 3;
			}
		}

		this.listMode = l.getId();

		// With loadMovies false no cursor is loaded until onReload or onPositionChanged starts a
		// task.
		if (loadMovies) {
			loadTask = new MovieQueryTask(this, context, this.listMode, this.searchText, this.filterInfo, sortOrder, this.filterEnabled, queryText);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onReload() {
		// onPostExecute clears loadTask, so a reload requested while a query is still running is
		// dropped rather than queued.
		if (this.loadTask == null) {
			loadTask = new MovieQueryTask(this, context, this.listMode, this.searchText, this.filterInfo, sortOrder, this.filterEnabled, queryText);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Binds the event data to the list view.
	 */
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		super.bindView(view, context, cursor);
		Date eventDate = null;
		final MovieRowHolder row = (MovieRowHolder) holderFor(view, cursor);
		EpgEvent movieEvent = createEvent(cursor, row);
		// A pid of 1 marks a movie that is currently being moved
		Integer pid = cursor.getInt(row.pidColumn);
		// Moving rows get no click listeners, and further down they get disabled text colours and
		// a waiting message instead of the time line.
		boolean moving = false;
		if (pid != null && pid == 1) {
			moving = true;
		}
		
		if (!moving)
			setClickListeners(view, movieEvent);

		updateBackground(view, movieEvent);

		row.eventNameLabel.setText(nullToEmpty(cursor.getString(row.titleColumn)));

		StringBuilder time = new StringBuilder();
		try {
			// Get date time
			eventDate = parseDate(cursor.getString(row.timeColumn));
			final String eventDateStr = EpgManager.getInstance(context).formatDate(eventDate, false, false, false, true, false) + " "
					+ EpgDatabase.getLocalTimeFormat().format(eventDate);
			long sizeLong = cursor.getLong(row.sizeColumn);
			// Bytes to GB using 2^30; for example 3221225472 bytes gives 3.0, shown with one
			// decimal by "#0.0".
			double sizeGb = sizeLong / (double) 1073741824D;
			DecimalFormat form = new DecimalFormat("#0.0");
			int length = 0;
			// The length column holds seconds, and integer division gives whole minutes: 5399 s
			// becomes 89. Anything under 60 s yields 0, so only the size is shown.
			length = cursor.getInt(row.lengthColumn) / 60;
			if (length > 0) {
				time.append(length + " " + context.getString(R.string.minutes_short) + " / " + form.format(sizeGb) + " GB");
				row.eventTimeLabel.setText(eventDateStr + " (" + time.toString() + ")");
			} else {
				time.append(form.format(sizeGb) + " GB");
				row.eventTimeLabel.setText(eventDateStr + " (" + time.toString() + ")");
			}
			try {
				// The bar's maximum is the length in minutes and its progress is the raw seen
				// value. The placeholder width follows the bar's visibility, so the text column
				// shifts only when progress is drawn. Any exception here is swallowed and leaves
				// the bar as it was.
				Integer position = cursor.getInt(row.seenColumn);
				if (row.progressBarMovie != null) {
					if (this.showProgress && position != null && position != 0) {
						row.progressBarMovie.setMax(length);
						row.progressBarMovie.setProgress(position);
						row.progressBarMovie.setVisibility(View.VISIBLE);
						row.placeHolderView.getLayoutParams().width = this.thumbnailSize;
					} else {
						row.progressBarMovie.setVisibility(View.GONE);
						row.placeHolderView.getLayoutParams().width = 0;
					}
				}
			} catch (Exception e) {
				// ignored
			}
		} catch (ParseException e) {
			// On a date parse failure the size and progress steps are skipped as well, and the
			// time builder stays empty for the search line below.
			row.eventTimeLabel.setText(R.string.unknown);
		}

		byte[] blob = null;
		// The blob is read only when covers are enabled, so rows skip the image data otherwise.
		if (this.showCoverList)
			blob = cursor.getBlob(row.coverColumn);

		// A stored cover wins over the picon. Width is baseWidth plus 220 for wide picons or plus
		// 100 otherwise, and in search mode the height is fixed at 135 or 60 instead of filling
		// the row.
		if (this.showCoverList && blob != null && blob.length > 0) {
			ByteArrayInputStream imageStream = new ByteArrayInputStream(blob);
			Bitmap theImage = BitmapFactory.decodeStream(imageStream);

			row.imageButtonLogo.setImageBitmap(theImage);

			row.buttonLogo.setVisibility(View.GONE);
			row.imageButtonLogo.setVisibility(View.VISIBLE);
			row.imageButtonLogo.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;
			if (EpgManager.getInstance(context).isWidePicons()) {
				row.imageButtonLogo.getLayoutParams().width = this.baseWidth + 220;
				if (this.listMode == 2 && searchText != null) {
					row.imageButtonLogo.getLayoutParams().height = 135;
				}
			} else {
				row.imageButtonLogo.getLayoutParams().width = this.baseWidth + 100;
				if (this.listMode == 2 && searchText != null) {
					row.imageButtonLogo.getLayoutParams().height = 60;
				}
			}

			row.imageButtonLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			String serviceRef = cursor.getString(row.serviceRefColumn);
			// Without a service reference, findServiceNameByRef is called with the service name
			// column to obtain one for the picon lookup.
			if (serviceRef == null)
				serviceRef = EpgManager.getInstance(context).findServiceNameByRef(cursor.getString(row.serviceNameColumn));

			boolean hasPicon = false;
			if (serviceRef != null && serviceRef.length() != 0 && EpgManager.getInstance(context).hasPicon(serviceRef)) {
				hasPicon = true;
			}

			// bindPicon receives the reference, the service name and the inverted logo preference.
			if (hasPicon) {
				if (EpgManager.getInstance(context).isWidePicons()) {
					row.imageButtonLogo.getLayoutParams().width = this.baseWidth + 220;
				} else {
					row.imageButtonLogo.getLayoutParams().width = this.baseWidth + 100;
				}
				row.imageButtonLogo.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;
				String serviceName = cursor.getString(row.serviceNameColumn);
				cursor.getPosition();
				bindPicon(serviceRef, serviceName, row.imageButtonLogo, row.buttonLogo, !this.logoEnabled);
			} else {
				// No icon available
				int idThemed = R.attr.filmstrip;
				if (EpgManager.getInstance(context).isWidePicons())
					idThemed = R.attr.filmstrip_large;

				// The theme attribute resolves to a filmstrip drawable id, which is decoded and
				// shown at a fixed size depending on wide picons.
				row.imageButtonLogo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), EpgManager.getInstance(context).getThemeResourceId(idThemed)));

				if (EpgManager.getInstance(context).isWidePicons()) {
					row.imageButtonLogo.getLayoutParams().width = this.baseWidth + 220;
					row.imageButtonLogo.getLayoutParams().height = this.baseWidth + 132;
				} else {
					row.imageButtonLogo.getLayoutParams().width = this.baseWidth + 100;
					row.imageButtonLogo.getLayoutParams().height = this.baseWidth + 60;
				}
				row.imageButtonLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

				row.buttonLogo.setVisibility(View.GONE);
				row.imageButtonLogo.setVisibility(View.VISIBLE);
			}
		}

		// Description and extended description are joined and trimmed to 200 characters; an empty
		// result hides the whole info row.
		String shortText = EpgManager.joinTrimmed(cursor.getString(row.descriptionColumn), cursor.getString(row.descriptionExtColumn), 200);
		if (shortText == null || shortText.length() == 0) {
			row.tableRowInfoText.setVisibility(View.GONE);
		} else {
			row.eventAfterLabel.setText(shortText);
			row.tableRowInfoText.setVisibility(View.VISIBLE);
		}

		applyBackground(row.layoutLeft);

		if (moving) {
			row.eventNameLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.color_text_title_disabled));
			row.eventTimeLabel.setText(R.string.wait_movie_move);
			row.eventAfterLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.color_text_title_disabled));
		}
		else {
			row.eventNameLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.colorTextMain));
			row.eventAfterLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.colorTextDescription));
		}
		
		if (row.movieLocation != null) {
			// Layouts with a location view show the labelled path there. Otherwise, in search
			// mode, the location is folded into the time label, replacing the earlier text with
			// date, path and the length/size text.
			String path = buildLocation(context, cursor, row, true);	
			row.movieLocation.setText(path);
		} else {
			if (this.listMode == 2 && searchText != null) {
				String path = buildLocation(context, cursor, row, false);	
				row.eventTimeLabel.setText(EpgManager.getInstance(context).formatDate(eventDate, true) + " /" + path + " / " + time.toString());
			}

		}
	}

	/**
	 * Builds a folder label from the location column. The movie directory text is removed, an
	 * empty remainder becomes the default-location label, ".Trash" becomes the trash label, and
	 * one trailing slash is dropped. For example, if getMovieDir(true) returned "/hdd/movie/",
	 * then "/hdd/movie/Series/" gives the prefix plus " Series". Without the label the prefix is
	 * empty, so the result starts with a space, and a null location returns the prefix alone.
	 */
	private static String buildLocation(final Context context, final Cursor cursor, final MovieRowHolder row, boolean location) {
		String path = context.getString(R.string.movielocation);
		if (!location)
			path = "";
		String locationInfo = cursor.getString(row.locationColumn);

		if (locationInfo != null) {
			if (locationInfo.startsWith(EpgManager.getInstance(context).getMovieDir(true))) {
				locationInfo = locationInfo.replace(EpgManager.getInstance(context).getMovieDir(true), "");
			}

			if (locationInfo.length() == 0) {
				locationInfo = context.getString(R.string.location_default);
			} else if (locationInfo.equals(".Trash")) {
				locationInfo = context.getString(R.string.trash);
			}
			path += " " + locationInfo;
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		return path;
	}

	@Override
	public Marked createViewHolder(Cursor cursor, View view) {
		// View lookups happen only when a view is given, but all 16 column indexes are always
		// resolved. getColumnIndexOrThrow throws if a column is absent, so every query in
		// loadCursor must project all of them.
		MovieRowHolder holder = new MovieRowHolder();

		if (view != null) {
			holder.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			holder.eventTimeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			holder.movieLocation = (TextView) view.findViewById(R.id.movieLocation);
			holder.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			holder.imageButtonLogo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			holder.buttonLogo = (Button) view.findViewById(R.id.buttonLogo);
			holder.imageButtonDetail = (ImageButton) view.findViewById(R.id.imageButtonDetail);
			holder.layoutLeft = (LinearLayout) view.findViewById(R.id.layoutLeft);
			holder.progressBarMovie = (ProgressBar) view.findViewById(R.id.progressBarMovie);
			holder.tableRowInfoText = (TableRow) view.findViewById(R.id.tableRowInfoText);
			holder.placeHolderView = view.findViewById(R.id.placeHolderView);
		}

		holder.idColumn = cursor.getColumnIndexOrThrow("_id");
		holder.titleColumn = cursor.getColumnIndexOrThrow("title");
		holder.fileColumn = cursor.getColumnIndexOrThrow("file");
		holder.sizeColumn = cursor.getColumnIndexOrThrow("size");
		holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
		holder.serviceRefFileColumn = cursor.getColumnIndexOrThrow("servicereffile");
		holder.lengthColumn = cursor.getColumnIndexOrThrow("length");
		holder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
		holder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
		holder.descriptionExtColumn = cursor.getColumnIndexOrThrow("descriptionext");
		holder.locationColumn = cursor.getColumnIndexOrThrow("location");
		holder.timeColumn = cursor.getColumnIndexOrThrow("time");
		holder.coverColumn = cursor.getColumnIndexOrThrow("cover");
		holder.pidColumn = cursor.getColumnIndexOrThrow("pid");
		holder.seenColumn = cursor.getColumnIndexOrThrow("seen");
		holder.tagsColumn = cursor.getColumnIndexOrThrow("tags");

		return holder;
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, Marked holder) {
		EpgEvent event = new EpgEvent();
		MovieRowHolder movieRow = (MovieRowHolder) holder;
		try {
			event.setStartTime(parseDate(cursor.getString(movieRow.timeColumn)));
		} catch (ParseException e) {
		}
		event.setPriority(cursor.getInt(movieRow.idColumn));
		event.setName(cursor.getString(movieRow.titleColumn));
		event.setShortText(cursor.getString(movieRow.descriptionColumn));
		event.setLongText(cursor.getString(movieRow.descriptionExtColumn));
		event.linked = null;
		event.setServiceName(cursor.getString(movieRow.serviceNameColumn));
		event.setServiceRef(cursor.getString(movieRow.serviceRefColumn));
		try {
			event.setStartTime(parseDate(cursor.getString(movieRow.timeColumn)));
		} catch (ParseException e) {
		}
		event.setDurationSeconds(cursor.getInt(movieRow.lengthColumn));
		event.setPath(cursor.getString(movieRow.locationColumn));
		event.thumbnail = cursor.getString(movieRow.fileColumn);
		event.poster = cursor.getString(movieRow.serviceRefFileColumn);
		event.recordId = cursor.getLong(movieRow.sizeColumn);
		event.summary = cursor.getString(movieRow.tagsColumn);
		event.setPriorityOverride(Integer.valueOf(cursor.getInt(movieRow.seenColumn)));
		return event;
	}

	@Override
	public Cursor loadCursor() {
		final Context context = this.context;
		Cursor cursor = null;
		try {
			if (this.listMode == 0) {
				cursor = EpgManager.getInstance(context).database.getMoviesCursor(EpgManager.getInstance(context).getTrashDir(), sortOrder, queryText);
				List<String> refList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", "servicename");
				EpgManager.getInstance(context).loadPiconList(refList);
				Measurement measurement = new Measurement();
				measurement.index = cursor.getCount();
				EpgManager.getInstance(context);
				measurement.rate = EpgDatabase.sumMovieSizeGb(cursor);
				EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_TRASH", measurement);
			} else if (this.listMode == 1) {
				cursor = EpgManager.getInstance(context).database.getMoviesCursor(null, sortOrder, queryText);
				List<String> refList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", "servicename");
				EpgManager.getInstance(context).loadPiconList(refList);
				Measurement measurement = new Measurement();
				measurement.index = cursor.getCount();
				EpgManager.getInstance(context);
				measurement.rate = EpgDatabase.sumMovieSizeGb(cursor);
				EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_ALL", measurement);
			} else if (this.listMode == 2 && searchText == null) {
				cursor = EpgManager.getInstance(context).database.getMoviesCursor(EpgManager.getInstance(context).getMovieDir(true), sortOrder, queryText);
				List<String> refList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", "servicename");
				EpgManager.getInstance(context).loadPiconList(refList);
				Measurement measurement = new Measurement();
				measurement.index = cursor.getCount();
				EpgManager.getInstance(context);
				measurement.rate = EpgDatabase.sumMovieSizeGb(cursor);
				EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_DEFAULT", measurement);
			} else if (this.listMode == 2 && searchText != null) {
				cursor = EpgManager.getInstance(context).database.searchMovies(searchText, filterInfo, filterEnabled, EventSearchAdapter.isFullText(), sortOrder,
						EventSearchAdapter.titleGrouping);
				List<String> refList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", "servicename");
				EpgManager.getInstance(context).loadPiconList(refList);
				Measurement measurement = new Measurement();
				measurement.index = cursor.getCount();
				EpgManager.getInstance(context);
				measurement.rate = EpgDatabase.sumMovieSizeGb(cursor);
				EpgManager.getInstance(context).notifyListeners("MOVIE_SEARCH_COUNT", measurement);
			} else {
				RecentPaths paths = EpgManager.getInstance(context).loadLocations(true, false, null);

				// A history index of listMode - 2 must exist: listMode 3 uses entry 1 and reports
				// count 1. A shorter history leaves the cursor null, sends no notification and
				// leads onPostExecute to show the empty text.
				if (paths.history.size() > this.listMode - 2) {
					String currentPath = paths.history.get(this.listMode - 2);
					cursor = EpgManager.getInstance(context).database.getMoviesCursor(currentPath, sortOrder, queryText);
					List<String> refList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", "servicename");
					EpgManager.getInstance(context).loadPiconList(refList);
					Measurement measurement = new Measurement();
					measurement.index = cursor.getCount();
					EpgManager.getInstance(context);
					measurement.rate = EpgDatabase.sumMovieSizeGb(cursor);
					measurement.count = this.listMode - 2;
					EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_OTHER", measurement);
				}
			}
		} catch (Exception e) {
			EpgManager.logError("Error in MovieListViewAdapter", e);
		}

		return cursor;
	}

	@Override
	public void onPositionChanged(int index) {
		// Replaces the reference to any running task. execute() uses AsyncTask's default serial
		// executor, unlike the thread pool used by the constructor and onReload.
		loadTask = new MovieQueryTask(this, context, index, searchText, filterInfo, sortOrder, filterEnabled, this.queryText);
		loadTask.execute();
	}

	/**
	 * Holds a snapshot of the query parameters; doInBackground delegates to the owner's loadCursor
	 * and keeps the result for onPostExecute on the UI thread.
	 */
	static final class MovieQueryTask extends AsyncTask<Object, String, Object> {
		private final MovieListViewAdapter owner;
		private Cursor resultCursor;
		private final int pageIndex;
		private final int sortOrder;
		private final Context context;
		private final String searchText;
		private EpgEvent filterInfo;
		private boolean useFilter;
		private String queryText;

		private MovieQueryTask(final MovieListViewAdapter owner, final Context context, final int pageIndex, final String searchText, final EpgEvent filterInfo, final int sortOrder,
				final boolean useFilter, final String queryText) {
			this.pageIndex = pageIndex;
			this.context = context;
			this.owner = owner;
			this.sortOrder = sortOrder;
			this.searchText = searchText;
			this.filterInfo = filterInfo;
			this.useFilter = useFilter;
			this.queryText = queryText;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final Object file) {
			// Clearing loadTask before anything else lets onReload start a new query afterwards.
			owner.loadTask = null;
			owner.changeCursor(resultCursor);

			// The saved position is keyed by list id and listKey; a negative value means none was
			// stored, and the refresh state is then left alone.
			int selPos = DreamFragment.getListPosition(owner.listView.getId(), owner.listKey);
			if (selPos >= 0) {
				owner.listView.setSelectionFromTop(selPos, 0);

				owner.fragment.updateRefreshEnabled(owner.listView);
			}

			// The empty text is set only for a null or empty result; otherwise the view keeps its
			// previous text.
			if (owner.emptyView != null && (resultCursor == null || resultCursor.getCount() == 0)) {
				owner.emptyView.setText(owner.activity.getString(R.string.no_movies_found));
			}
		}

		@Override
		protected Object doInBackground(final Object... agent) {
			resultCursor = owner.loadCursor();
			return null;
		}
	}

	@Override
	public void onPositionSelected(int sortOrder) {
		MovieListViewAdapter.sortOrder = sortOrder;
	}

	public String getQueryText() {
		return queryText;
	}

	@Override
	public String getNextLabel() {
		// Both navigation labels come from the application context kept by the constructor.
		return this.appContext.getString(R.string.next_event_movie);
	}

	@Override
	public String getPrevLabel() {
		return this.appContext.getString(R.string.prev_event_movie);
	}
	
	@Override
	public boolean isSelectionEnabled() {
		return true;
	}
	
	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_movie;
	}


}
