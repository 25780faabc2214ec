/*
 * Shows a dialog holding a tree of recording locations and hands the location the user taps to
 * locationController. The constructor registers the dialog as an EpgManager listener, and
 * onDestroy removes it again. When a LOCATIONS_TREE_DATA_AVAILABLE event arrives, propertyChange
 * rebuilds the whole tree on the UI thread from locationTree.rootLocations, but only once
 * onCreateDialog has inflated the view and created locationTree. Tapping a node calls
 * selectLocation and closes the dialog, so locationController must be set before the tree is
 * shown, and selectedLocation should be set before the event to pick which depth is highlighted.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.adapters.LocationTreeManager;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.timer.SelectorFragment;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class RecordingPathSelectDialog extends BaseDialogFragment implements PropertyChangeListener
{
	AndroidTreeView tView;
	LocationTreeManager locationTree;

	TreeNode root;
	TreeNode.TreeNodeClickListener nodeClickListener;
	public SelectorFragment locationController;
	public String selectedLocation;
	/**
	 * Holds the last folder node that addLocationNode added at rootDepth; after a rebuild the tree
	 * is expanded down to it.
	 */
	TreeNode selectedNode;
	View view;
	private AlertDialog dialog;

	public RecordingPathSelectDialog()
	{
		// Each node's value is the IconTreeItemDialog that addLocationNode built for it, which
		// makes the cast safe. Errors from dismissing are swallowed so the selection still counts.
		nodeClickListener = new TreeNode.TreeNodeClickListener()
		{
			@Override
			public void onClick(TreeNode node, Object value)
			{
				selectLocation((IconTreeItemHolderDialog.IconTreeItemDialog) value);
				try
				{
					dialog.dismiss();
				}
				catch (Exception ex)
				{
					// ignore
				}
			}
		};

		// Registered at construction, so tree events that arrive before onCreateDialog are still
		// received; propertyChange skips them while view is null.
		EpgManager.getInstance((Context) getHostActivity()).addListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		view = factory.inflate(R.layout.fragment_dialog_recordingpath_select, null);
		locationTree = new LocationTreeManager(getHostActivity(), false);
		dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme()).setTitle(getTitleResId()).setView(view).setCancelable(true)
				.setPositiveButton(getCloseButtonResId(), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{

					}
				}).create();

		// The tree area takes two thirds of the content height, with a floor of 100 px, and is
		// then rounded down to whole 40 dp rows. For example, a content height of 1000 px gives
		// 666, and with 40 dp = 120 px that is 5 rows, so the height is 600 px.
		int tvHeight = (int) (EpgManager.getInstance((Context) getHostActivity()).getContentHeight() / 1.5);
		if (tvHeight < 100)
			tvHeight = 100;
		int nofRows = tvHeight / EpgManager.dpToPx(40);
		tvHeight = nofRows * EpgManager.dpToPx(40);
		View t = view.findViewById(R.id.treecontainer);
		ViewGroup.LayoutParams params = t.getLayoutParams();
		params.height = tvHeight;

		return dialog;
	}

	/**
	 * Adds a node for location under root and then recurses into its children with rootEntry
	 * false. The label is defaultString when the path equals the selectedLocation parameter (the
	 * caller passes the default movie directory here, not the field). Otherwise a root entry shows
	 * its full path and any other entry shows just its name. Folders at rootDepth get the selected
	 * icon.
	 */
	void addLocationNode(Folder location, TreeNode root, View v, String selectedLocation, String defaultString, boolean rootEntry, int rootDepth)
	{
		String label = location.getName();
		String labelCut;

		if (selectedLocation.equals(location.path))
			labelCut = defaultString;
		else if (rootEntry)
			labelCut = location.path;
		else
			labelCut = label;

		int ic = R.string.ic_folder;
		if (location.depth == rootDepth)
			ic = R.string.ic_folder_sel;

		IconTreeItemHolderDialog.IconTreeItemDialog itemFolder = new IconTreeItemHolderDialog.IconTreeItemDialog(ic, location.path, labelCut, location.depth,
                v, location.isContainer);
		TreeNode folder = new TreeNode(itemFolder);
		itemFolder.node = folder;
		root.addChildren(folder);

		for (Folder f : location.children)
		{
			if (!f.equals(null))
				addLocationNode(f, folder, v, selectedLocation, defaultString, false, rootDepth);
		}

		if (location.depth == rootDepth)
			selectedNode = folder;

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(evt.getPropertyName()))
			getHostActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (view != null)
						{
							View v = view.findViewById(R.id.treecontainer);

							// Starts from a new root on every event, so each event rebuilds the
							// tree completely.
							root = TreeNode.root();
							String defaultPath = EpgManager.getInstance((Context) getHostActivity()).getMovieDir(true);
							String defaultString = getHostActivity().getString(R.string.location_default);

							// The highlighted depth comes from the folder that matches the
							// selectedLocation field, or is 0 when no folder matches.
							Folder currentFolder = locationTree.findInRoots(selectedLocation);
							int rootDepth = 0;
							if (currentFolder != null)
								rootDepth = currentFolder.depth;

							for (Folder f : locationTree.rootLocations)
							{
								addLocationNode(f, root, v, defaultPath, defaultString, true, rootDepth);
							}

							tView = new AndroidTreeView(getHostActivity(), root);
							tView.setDefaultAnimation(false);
							tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
							tView.setDefaultViewHolder(IconTreeItemHolderDialog.class);
							tView.setDefaultNodeClickListener(nodeClickListener);
							tView.setUseAutoToggle(true);

							// Removes the previous tree view before adding the new one, so
							// repeated events never stack trees.
							RelativeLayout t = (RelativeLayout) view.findViewById(R.id.treecontainer);
							t.removeAllViews();
							t.addView(tView.getView());

							if (selectedNode != null)
								locationTree.expandPath(tView, selectedNode);
						}
					}
					catch (Exception ex)
					{
						// ignore
					}
				}
			});
	}

	@Override
	public void onDestroy()
	{
		EpgManager.getInstance((Context) getHostActivity()).removeListener(this);
		super.onDestroy();
	}

	/**
	 * Passes the tapped item's key to the controller.
	 */
	public void selectLocation(IconTreeItemHolderDialog.IconTreeItemDialog location)
	{
		locationController.cleanTitle(location.key);
	}

	public int getTitleResId()
	{
		return R.string.recording_dir_title;
	}

	public int getCloseButtonResId()
	{
		return R.string.close;
	}
}
