/*
 * Shows a dialog for entering a new folder name under a parent path, and queues a high-priority
 * folder-create task when OK is pressed. The parent field starts from the saved movie directory
 * preference. A location tree is built whenever the EpgManager reports that location tree data is
 * available, and clicking a node copies its key into the parent field. The fragment registers as a
 * listener in onCreate and unregisters in onDestroy. propertyChange reads dialogView, so it needs
 * onCreateDialog to have run first.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.LocationTreeManager;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.tasks.FolderCreateAction;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog.IconTreeItemDialog;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class CreateFolderDialog extends BaseDialogFragment implements PropertyChangeListener {

    /**
     * Created in onCreateDialog; its rootLocations are read when the tree-data event arrives.
     */
    LocationTreeManager locationAdapter;
    TreeNode rootNode;
    /**
     * Clicking a tree node is how the user changes the parent path: the node's key replaces the
     * text in the parent field.
     */
    TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItemDialog v = (IconTreeItemDialog) value;
            ((TextView) dialogView.findViewById(R.id.editTextParent)).setText(v.key);
        }
    };
    AndroidTreeView treeView;
    View dialogView;
    private TreeNode selectedNode;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with removeListener in onDestroy so that the manager stops
        // calling back into a destroyed fragment.
        EpgManager.getInstance(getHostActivity()).addListener(this);
    }

    @Override
    public final void onDestroy() {
        EpgManager.getInstance(getHostActivity()).removeListener(this);
        super.onDestroy();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // Kept in a field because the click listener and propertyChange look up views through it
        // after this method returns.
        dialogView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_createfolder, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTextNewFolder);
        TextView parentView = (TextView) dialogView.findViewById(R.id.editTextParent);
        // Falls back to "/hdd/movie" when the preference is not set.
        parentView.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_movie_dir", "/hdd/movie"));

        locationAdapter = new LocationTreeManager(getHostActivity(), false);

        final AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.create_folder)
                .setView(dialogView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String parent = ((TextView) dialogView.findViewById(R.id.editTextParent)).getText().toString();
                        // Appends a trailing slash if one is missing, e.g. "/hdd/movie" becomes
                        // "/hdd/movie/", so the parent passed to the task always ends in a slash.
                        if (parent != null && !parent.endsWith("/"))
                            parent += "/";

                        // The name is passed as typed; an empty name is not rejected here.
                        String folder = editText.getText().toString();

                        // Create task
                        TaskManager.getInstance(getHostActivity()).addTask(new FolderCreateAction("Create folder", TaskPriority.HIGH, parent, folder));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();

        return dialog;
    }

    /**
     * Recursively adds a node for folder and then for each of its children. The label is
     * defaultText when the folder's path equals defaultLocation; otherwise it is the full path
     * only when addDefaultText is true, which holds only for the top-level call, and the bare name
     * for every deeper folder. For example, a root "/media/hdd" is labelled "/media/hdd" and its
     * child "movie" is labelled "movie". Folders whose depth equals level get the selected icon.
     */
    final void addLocationNode(Folder folder, TreeNode parentNode, View containerView, String defaultLocation, String defaultText, boolean addDefaultText, int level) {
        String name = folder.getName();

        int selected = R.string.ic_folder;

        String path = name;
        // defaultLocation must be non-null, since equals is called on it.
        if (defaultLocation.equals(folder.path))
            path = defaultText;
        else if (addDefaultText)
            path = folder.path;

        if (folder.depth == level)
            selected = R.string.ic_folder_sel;

        IconTreeItemDialog locationEl = new IconTreeItemDialog(selected, folder.path, path, folder.depth, containerView, folder.isContainer);

        TreeNode childNode = new TreeNode(locationEl);
        // Gives the item a back reference to its own tree node.
        locationEl.node = childNode;

        parentNode.addChildren(childNode);
        for (Folder f : folder.children) {
            if (f.equals(null))
                continue;

            // Children always get false here, so only top-level folders show their full path.
            addLocationNode(f, childNode, containerView, defaultLocation, defaultText, false, level);
        }

        // Set after the recursion into the children, so the last matching folder visited in this
        // post-order walk becomes selectedNode.
        if (folder.depth == level)
            selectedNode = childNode;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        // All other property events from the manager are ignored.
        if (!"LOCATIONS_TREE_DATA_AVAILABLE".equals(event.getPropertyName()))
            return;

        // Views may only be changed on the UI thread; runOnUiThread posts the rebuild there, or
        // runs it at once if already on it.
        getHostActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View containerView = dialogView.findViewById(R.id.treecontainer);
                // Builds a fresh root each time; a repeated event replaces the tree view in the
                // container.
                rootNode = TreeNode.root();

                // Any folder whose path equals this value is labelled with the localized default
                // text instead of its path.
                String defaultLocation = EpgManager.getInstance(getHostActivity()).getMovieDir(true);
                String defaultText = getHostActivity().getString(R.string.location_default);

                for (Folder f : locationAdapter.rootLocations) {
                    // Starts each top-level folder with level 0, so folders of depth 0 get the
                    // selected icon.
                    addLocationNode(f, rootNode, containerView, defaultLocation, defaultText, true, 0);
                }

                treeView = new AndroidTreeView(getActivity(), rootNode);
                treeView.setDefaultAnimation(false);
                treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                treeView.setDefaultViewHolder(IconTreeItemHolderDialog.class);
                treeView.setDefaultNodeClickListener(nodeClickListener);

                ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.treecontainer);
                scrollView.removeAllViews();
                scrollView.addView(treeView.getView());
            }

        });
    }
}
