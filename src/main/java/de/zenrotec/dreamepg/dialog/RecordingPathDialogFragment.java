/*
 * Lets the user manage recording locations as a selectable folder tree. The fragment subscribes to
 * EpgManager events in its constructor and unsubscribes in onDestroy. propertyChange rebuilds the
 * tree on the UI thread when tree data arrives. It records the first known location names as
 * originalPaths and snapshots the paths unselected after each build as disabledPaths. Search and
 * folder events open and close a progress dialog and report counts. saveLocations writes the tick
 * state to the database before the add and delete dialogs and on OK. OK then compares the tree
 * with both snapshots to queue movie updates for new or re-enabled paths and to delete removed
 * ones.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.adapters.LocationTreeManager;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.tasks.MovieUpdateAction;
import de.zenrotec.dreamepg.tasks.PendingAction;
import de.zenrotec.dreamepg.tasks.PlainAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderSelectable;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class RecordingPathDialogFragment extends BaseDialogFragment implements PropertyChangeListener {
    /**
     * Location names from the first tree load; filled only while empty, so later rebuilds keep the
     * first snapshot that OK compares against to find deleted locations.
     */
    private List<String> originalPaths = new ArrayList<String>();
    /**
     * Paths left unselected right after the latest tree build; replaced on every rebuild and used
     * by OK to detect newly enabled and newly disabled paths.
     */
    private List<String> disabledPaths = new ArrayList<String>();

    /**
     * Supplies rootLocations and positionNames; created in onCreateDialog and recreated after each
     * folder-finished event that carries a count. Tree data events are ignored while it is null.
     */
    LocationTreeManager locationManager;

    AndroidTreeView treeView;
    /**
     * Node at selectedDepth found by addTreeNode; it is expanded after the tree is attached.
     */
    TreeNode selectedNode;
    View view;
    /**
     * Invisible root from TreeNode.root(); null until the first tree data event, and in that state
     * collectPaths returns an empty list.
     */
    TreeNode rootNode;
    /**
     * Shown when a location search starts and dismissed, then cleared, on a folder-finished event.
     */
    private ProgressDialog progressDialog;

    public RecordingPathDialogFragment() {
        // Listening lasts from construction until onDestroy, so events can arrive before
        // onCreateDialog; the tree event is skipped while locationManager is still null.
        EpgManager.getInstance(this.getHostActivity()).addListener(this);
    }

    public final Dialog onCreateDialog(Bundle paramBundle) {
        // Inflated without a parent because the builder attaches it through setView;
        // propertyChange later looks up the tree container inside this view.
        this.view = LayoutInflater.from(this.getHostActivity()).inflate(R.layout.fragment_dialog_recordingpath, null);
        ((TextView) this.view.findViewById(R.id.textViewAddLocation)).setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                // Persists the current ticks before the add dialog opens, so they survive the tree
                // rebuild that follows. Returning false lets the touch event continue.
                RecordingPathDialogFragment.this.saveLocations();
                UpdateRecordingPathsDialog localRecordingPathAdditionalDialog = new UpdateRecordingPathsDialog();
                localRecordingPathAdditionalDialog.activity = RecordingPathDialogFragment.this.getHostActivity();
                localRecordingPathAdditionalDialog.show(RecordingPathDialogFragment.this.getFragmentManager(), "fragment_recordingpath_additional_dialog");
                return false;
            }
        });
        ((TextView) this.view.findViewById(R.id.textViewRemoveLocation)).setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                RecordingPathDialogFragment.showDeleteOptions(RecordingPathDialogFragment.this);
                return false;
            }
        });
        // The tree stays hidden behind a spinner until the first tree data event builds it.
        this.view.findViewById(R.id.treecontainer).setVisibility(View.GONE);
        this.view.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);

        // Created here; from this point the tree data event is handled.
        this.locationManager = new LocationTreeManager(this.getHostActivity(), true);
        AlertDialog.Builder localBuilder = new AlertDialog
                .Builder(getHostActivity(), EpgManager.getInstance(this.getHostActivity()).getDialogTheme())
                .setTitle(R.string.menu_managepaths).setView(this.view)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // saveLocations writes the ticks and returns the selected paths, and
                        // findNewPaths keeps those unknown at first load or disabled at the last
                        // build. Example: original [A,B], disabled [B], selected [A,B,C] gives
                        // [B,C].
                        List<String> list = findNewPaths(RecordingPathDialogFragment.this.saveLocations(), originalPaths, disabledPaths);
                        // The paths that are unselected right now.
                        List<String> paths = RecordingPathDialogFragment.this.collectPaths(RecordingPathDialogFragment.this.rootNode, false);
                        List<String> removedLocations = new ArrayList<String>();

                        // Any location from the first load that LocationTreeManager no longer
                        // lists counts as removed.
                        for (String originalPath : originalPaths) {
                            if (!RecordingPathDialogFragment.this.locationManager.positionNames.contains(originalPath)) {
                                removedLocations.add(originalPath);
                                EpgManager.logDebug("Deleted location: " + originalPath);
                            }
                        }
                        // Only paths that were enabled at the last build and are unselected now
                        // count as removed; a path that stayed unselected is left alone. Example:
                        // disabled [B], now unselected [A,B] adds only A.
                        for (String disabledPath : paths) {
                            if (!disabledPaths.contains(disabledPath)) {
                                removedLocations.add(disabledPath);
                                EpgManager.logDebug("Disabled location: " + disabledPath);
                            }
                        }

                        // Locations are reloaded before the changes are acted on.
                        EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).reloadLocations(true);
                        String str;
                        // For new paths, the movie progress dialog is shown and one background
                        // MovieUpdateAction is queued per path, except in DreamPlayer mode. The
                        // PlainAction and the LOCATIONS_ADDED event follow in either mode.
                        if (list.size() > 0) {
                            EpgManager.logDebug("New locations: " + list.size());
                            EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity());
                            if (!EpgManager.isDreamPlayer()) {
                                EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).notifyListeners("SHOW_MOVIE_PROGRESS_DIALOG", null);
                                for (String aList : list) {
                                    str = aList;
                                    TaskManager.getInstance(RecordingPathDialogFragment.this.getActivity()).addTask(new MovieUpdateAction
                                            (
                                                    "Movie Update " + str,
                                                    Task.TaskPriority.BACKGROUND,
                                                    str,
                                                    false
                                            )
                                    );
                                }
                            }
                            TaskManager.getInstance(RecordingPathDialogFragment.this.getActivity()).addTask(new PlainAction("Locations changed", Task.TaskPriority.BACKGROUND));
                            EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).notifyListeners("LOCATIONS_ADDED", null);
                        }
                        // Removed paths are deleted from the database in one call, then locations
                        // are reloaded again and listeners are told once more.
                        if (removedLocations.size() > 0) {
                            EpgManager.logDebug("Deleted locations: " + removedLocations.size());
                            EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).database.deleteLocations(removedLocations);
                            EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).reloadLocations(true);
                            EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).notifyListeners("LOCATIONS_ADDED", null);
                        }
                        // Queued on every OK, even when nothing was added or removed.
                        TaskManager.getInstance(RecordingPathDialogFragment.this.getActivity()).addTask(new PendingAction("Duplication locations", Task.TaskPriority.BACKGROUND));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Cancel still notifies listeners; ticks that saveLocations already wrote
                        // when add or remove was used stay in the database.
                        EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity()).notifyListeners("LOCATIONS_ADDED", null);
                        paramDialogInterface.cancel();
                    }
                });

        AlertDialog localAlertDialog = localBuilder.create();
        EpgManager.getInstance(getHostActivity());
        // In TvhPlayer mode the add and remove controls and their separators are hidden, so only
        // the ticks can be changed.
        if (EpgManager.isTvhPlayer()) {
            this.view.findViewById(R.id.lineSeparator1).setVisibility(View.GONE);
            this.view.findViewById(R.id.lineSeparator2).setVisibility(View.GONE);
            this.view.findViewById(R.id.linearLayoutAddDirectories).setVisibility(View.GONE);
            this.view.findViewById(R.id.linearLayoutRemoveDirectories).setVisibility(View.GONE);
        }
        return localAlertDialog;
    }

    // package access
    static void showDeleteOptions(RecordingPathDialogFragment paramRecordingPathDialogFragment) {
        // Saves the ticks first, then offers three choices: automatic removal of old paths, full
        // reinitialisation, or cancel. If showing the dialog throws, the exception is swallowed
        // and nothing is shown.
        paramRecordingPathDialogFragment.saveLocations();
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(
                paramRecordingPathDialogFragment.getHostActivity(),
                EpgManager.getInstance(paramRecordingPathDialogFragment.getHostActivity()).getDialogTheme());
        localBuilder.setTitle(R.string.delete_recording_paths);
        localBuilder.setMessage(R.string.delete_recording_paths_msg);
        localBuilder.setPositiveButton(R.string.delete_recording_paths_auto,
                new RemoveOldLocationsListener(paramRecordingPathDialogFragment));
        localBuilder.setNeutralButton(R.string.delete_recording_paths_reset,
                new ReinitLocationsListener(paramRecordingPathDialogFragment));
        localBuilder.setNegativeButton(R.string.cancel, new CancelListener(paramRecordingPathDialogFragment));
        try {
            localBuilder.create().show();
        } catch (Exception e) {
            return;
        }
    }

    // keeps paths that were not known before or that were disabled before
    static List<String> findNewPaths(List<String> paramList1, List<String> paramList2, List<String> paramList3) {
        ArrayList<String> localArrayList = new ArrayList<String>();
        for (String path : paramList1) {
            // Duplicates in paramList1 are kept, and each contains call scans its list from the
            // start.
            if (!paramList2.contains(path) || paramList3.contains(path)) localArrayList.add(path);
        }
        return localArrayList;
    }

    /**
     * Recursively adds a Folder and all its children below treeNode. The folder whose path equals
     * selectedPath gets defaultLabel. Top-level calls (depth true) show the full path, and
     * descendants show only the name, because the recursion passes false.
     */
    void addTreeNode(Folder treeFolder, TreeNode treeNode, View view, String selectedPath, String defaultLabel, boolean depth, int selectedDepth) {
        String name = treeFolder.getName();
        String label = selectedPath.equals(treeFolder.path) ? defaultLabel : (depth ? treeFolder.path : name);

        int treeIcon = R.string.ic_folder;
        // Icon precedence: a container always gets the support icon, otherwise a folder at
        // selectedDepth gets the selected icon, otherwise the plain folder icon.
        if (treeFolder.depth == selectedDepth) {
            treeIcon = R.string.ic_folder_sel;
        }
        if (treeFolder.isContainer) {
            treeIcon = R.string.ic_support_folder;
        }

        IconTreeItemHolderSelectable.IconTreeItemSelectable treeItem = new IconTreeItemHolderSelectable.IconTreeItemSelectable(treeIcon, treeFolder.path, label, treeFolder.depth, view, treeFolder.isContainer);
        TreeNode node = new TreeNode(treeItem);
        // Folders marked root start out ticked.
        node.setSelected(treeFolder.root);
        // The item keeps a back reference to its node.
        treeItem.node = node;
        treeNode.addChildren(node);
        for (Folder folder : treeFolder.children) {
            if (!folder.equals(null)) {
                addTreeNode(folder, node, view, selectedPath, defaultLabel, false, selectedDepth);
            }
        }
        // Assigned after the children are added, so when several folders share selectedDepth the
        // last one visited wins; with the 0 passed from propertyChange this is the last folder at
        // depth 0.
        if (treeFolder.depth == selectedDepth) {
            this.selectedNode = node;
        }
    }

    public final List<String> saveLocations() {
        // The returned list is collected before the writes; with no tree both writes receive empty
        // lists.
        List<String> paths = this.collectPaths(this.rootNode, true);
        EpgManager.getInstance(getHostActivity()).database.setLocationsEnabled(this.collectPaths(this.rootNode, true), true);
        EpgManager.getInstance(getHostActivity()).database.setLocationsEnabled(this.collectPaths(this.rootNode, false), false);
        return paths;
    }

    /**
     * Depth-first: children come first, then the node itself if its selection equals paramBoolean,
     * its view holder is an IconTreeItemHolderSelectable and its item is not disabled. A node
     * whose view holder is still null is skipped, and a null node or null child list gives an
     * empty list.
     */
    private List<String> collectPaths(TreeNode paramTreeNode, boolean paramBoolean) {
        List<String> paths = new ArrayList<String>();
        if ((paramTreeNode != null) && (paramTreeNode.getChildren() != null)) {
            for (TreeNode node : paramTreeNode.getChildren()) {
                paths.addAll(this.collectPaths(node, paramBoolean));
            }
            if ((paramTreeNode.isSelected() == paramBoolean) && (paramTreeNode.getViewHolder() != null) && (
                    paramTreeNode.getViewHolder() instanceof IconTreeItemHolderSelectable) && (!((IconTreeItemHolderSelectable) paramTreeNode.getViewHolder()).treeItem.disabled)) {
                paths.add(((IconTreeItemHolderSelectable) paramTreeNode.getViewHolder()).treeItem.key);
            }
        }
        return paths;
    }

    public final void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
        if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(paramPropertyChangeEvent.getPropertyName())) {
            if (locationManager != null) {
                // All tree and view work is posted to the UI thread because it changes views.
                getHostActivity().runOnUiThread(new Runnable() {
                    public final void run() {
                        // Filled only on the first load, so originalPaths keeps the state from
                        // when the dialog opened.
                        if (RecordingPathDialogFragment.this.originalPaths.size() == 0) {
                            RecordingPathDialogFragment.this.originalPaths.addAll(locationManager.positionNames);
                        }

                        // On a rebuild, the old root and its views are removed before the new tree
                        // is added, so nodes do not pile up in the container.
                        if (RecordingPathDialogFragment.this.treeView != null) {
                            RecordingPathDialogFragment.this.treeView.removeNode(rootNode);
                            ((RelativeLayout) RecordingPathDialogFragment.this.view.findViewById(R.id.treecontainer)).removeAllViews();
                        }
                        View treeContainer = RecordingPathDialogFragment.this.view.findViewById(R.id.treecontainer);
                        rootNode = TreeNode.root();

                        // The current movie directory is the folder that gets the default label.
                        String selectedPath = EpgManager.getInstance(getHostActivity()).getMovieDir(true);
                        String defaultLabel = getHostActivity().getString(R.string.location_default);

                        if (locationManager != null && locationManager.rootLocations != null) {
                            for (Folder treeFolder : locationManager.rootLocations) {
                                RecordingPathDialogFragment.this.addTreeNode(treeFolder, rootNode, treeContainer, selectedPath, defaultLabel, true, 0);
                            }
                        }
                        // Selection mode lets the user tick nodes, and collectPaths later reads
                        // those ticks through isSelected.
                        RecordingPathDialogFragment.this.treeView = new AndroidTreeView(getActivity(), rootNode);
                        RecordingPathDialogFragment.this.treeView.setDefaultAnimation(false);
                        RecordingPathDialogFragment.this.treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                        RecordingPathDialogFragment.this.treeView.setDefaultViewHolder(IconTreeItemHolderSelectable.class);
                        RecordingPathDialogFragment.this.treeView.setUseAutoToggle(true);
                        RecordingPathDialogFragment.this.treeView.setSelectionModeEnabled(true);

                        ((RelativeLayout) RecordingPathDialogFragment.this.view.findViewById(R.id.treecontainer)).addView(RecordingPathDialogFragment.this.treeView.getView());
                        if (RecordingPathDialogFragment.this.selectedNode != null) {
                            locationManager.expandSelected(RecordingPathDialogFragment.this.treeView, RecordingPathDialogFragment.this.selectedNode, true);
                        }

                        RecordingPathDialogFragment.this.view.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
                        RecordingPathDialogFragment.this.view.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

                        // Taken after the tree view is attached, because collectPaths skips nodes
                        // that have no view holder yet.
                        RecordingPathDialogFragment.this.disabledPaths = collectPaths(rootNode, false);

                        if (RecordingPathDialogFragment.this.selectedNode != null) {
                            locationManager.expandPath(RecordingPathDialogFragment.this.treeView, RecordingPathDialogFragment.this.selectedNode);
                        }
                    }
                });
                return;
            }
        } else {
            // A search start opens the progress dialog on the UI thread and keeps it for
            // dismissal.
            if ("LOCATIONS_DATA_SEARCH_STARTED".equals(paramPropertyChangeEvent.getPropertyName())) {
                getHostActivity().runOnUiThread(new Runnable() {
                    public final void run() {
                        RecordingPathDialogFragment.this.progressDialog = EpgManager.getInstance(RecordingPathDialogFragment.this.getHostActivity())
                                .showProgress(R.string.adding_directories, RecordingPathDialogFragment.this.getHostActivity());
                    }
                });
                return;
            }
            // Both finished events close the progress dialog; dismiss errors are ignored and the
            // field is cleared either way.
            if ("LOCATIONS_FOLDER_FINISHED".equals(paramPropertyChangeEvent.getPropertyName())
                    || "LOCATIONS_FOLDER_DELETE_FINISHED".equals(paramPropertyChangeEvent.getPropertyName())) {
                if (this.progressDialog != null) {
                    try {
                        this.progressDialog.dismiss();
                    } catch (Exception localException) {
                        // ignore
                    }
                    this.progressDialog = null;
                }

                Object newValue;
                if (paramPropertyChangeEvent.getNewValue() == null) {
                    // A null value means no count was reported: the path chosen in
                    // UpdateRecordingPathsDialog is added directly, if any, and a notice
                    // recommending FTP is shown.
                    if (UpdateRecordingPathsDialog.selectedPath != null) {
                        EpgManager.getInstance(getHostActivity()).addLocation(UpdateRecordingPathsDialog.selectedPath);
                        EpgManager.getInstance(getHostActivity()).reloadLocations(false);
                    }
                    final AlertDialog.Builder localBuilder2 = new AlertDialog.Builder(getHostActivity(),
                            EpgManager.getInstance(getHostActivity()).getDialogTheme());
                    localBuilder2.setTitle(R.string.ftp_recommended);
                    localBuilder2.setMessage(getResources().getText(R.string.folder_ftp_disabled));
                    localBuilder2.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        this.getHostActivity().runOnUiThread(new Runnable() {
                            public final void run() {
                                AlertDialog localAlertDialog2 = localBuilder2.create();
                                try {
                                    localAlertDialog2.show();
                                } catch (Exception localException2) {
                                    // ignore
                                }
                            }
                        });
                    } catch (Exception localException1) {
                        EpgManager.logError("Exception", localException1);
                    }
                } else {
                    // A non-null value is cast to Integer as the number of folders handled, and
                    // locationManager is recreated.
                    newValue = paramPropertyChangeEvent.getNewValue();
                    this.locationManager = new LocationTreeManager(getHostActivity(), true);

                    final AlertDialog.Builder localBuilder1 = new AlertDialog.Builder(getHostActivity(),
                            EpgManager.getInstance(getHostActivity()).getDialogTheme());
                    if ("LOCATIONS_FOLDER_DELETE_FINISHED".equals(paramPropertyChangeEvent.getPropertyName())) {
                        localBuilder1.setTitle(R.string.added_dir);
                        // Example: 1 uses the singular text, 0 reports the folders as up to date,
                        // and 3 is inserted by MessageFormat into the plural text.
                        if ((Integer) newValue == 1) {
                            localBuilder1.setMessage(R.string.new_location_deleted);
                        } else if ((Integer) newValue == 0) {
                            localBuilder1.setMessage(R.string.dirs_uptodate);
                        } else {
                            localBuilder1.setMessage(MessageFormat.format(getHostActivity().getString(R.string.new_locations_deleted), (Integer) newValue));
                        }
                    } else {
                        localBuilder1.setTitle(R.string.added_dir);
                        if ((Integer) newValue == 1) {
                            localBuilder1.setMessage(R.string.new_location_added);
                        } else if ((Integer) newValue == 0) {
                            localBuilder1.setMessage(R.string.dirs_uptodate);
                        } else {
                            localBuilder1.setMessage(MessageFormat.format(getHostActivity().getString(R.string.new_locations_added), (Integer) newValue));
                        }
                    }
                    localBuilder1.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        // Shown on the UI thread; a failure to post is logged, and a failure to
                        // show is ignored.
                        getHostActivity().runOnUiThread(new Runnable() {
                            public final void run() {
                                AlertDialog localAlertDialog2 = localBuilder1.create();
                                try {
                                    localAlertDialog2.show();
                                } catch (Exception localException2) {
                                    // ignore
                                }
                            }
                        });
                    } catch (Exception localException1) {
                        EpgManager.logError("Exception", localException1);
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Unsubscribes before the base teardown, so a destroyed fragment no longer receives
        // location events.
        EpgManager.getInstance(this.getHostActivity()).removeListener(this);
        super.onDestroy();
    }
}
