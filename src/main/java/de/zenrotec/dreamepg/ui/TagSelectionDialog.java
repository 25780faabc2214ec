/*
 * Shows a multi-choice list of tags, each paired with a display name at the same index, and keeps
 * two parallel lists of the ticked values and their display names. On OK, if markChanged was
 * called, it queues MovieTagsAction tasks with the ticked tags joined by spaces. Otherwise it
 * hands both lists to the listener fragment and the VPS callback. The neutral button is one of
 * select-none, tag editor or a preset selection, checked in that order. Callers fill tags,
 * selection and targets through setters before showing.
 */
package de.zenrotec.dreamepg.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.TagEditorDialog;
import de.zenrotec.dreamepg.dialog.VpsCheckDialog;
import de.zenrotec.dreamepg.tasks.MovieTagsAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class TagSelectionDialog extends DialogFragment {

	private AlertDialog dialog;

	public DreamFragment listener;

	/**
	 * Tag values; displayNames, when given, must have the same size and order.
	 */
	public List<String> tags;

	public List<String> displayNames;

	/**
	 * Index-aligned with selectedDisplay: every add or remove touches both lists at the same
	 * position.
	 */
	private List<String> selectedTags = new ArrayList<String>();

	/**
	 * Built lazily in onCreateDialog from selectedTags; a tag not found in tags keeps its raw
	 * value as its display name.
	 */
	private List<String> selectedDisplay = null;

	public int titleRes = R.string.selection;

	public int selectedIndex = 0;

	public boolean showNeutral = false;

	public boolean showVpsDefault;

	public boolean showTagEditor = false;

	public boolean isSingleSelection = false;

	public VpsCheckDialog callback;

	/**
	 * Set through markChanged; it switches OK from reporting the selection to queueing tag-change
	 * tasks.
	 */
	private boolean changed = false;

	private boolean addMode;

	private boolean deleteMode;

	private String changeName;

	private String changeValue;

	/**
	 * Optional batch targets; each name pairs with the targetValues entry at the same index.
	 */
	private List<String> targetNames;

	private List<String> targetValues;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgManager.getInstance(getActivity()).getDialogTheme());
		String[] items = new String[this.tags.size()];
		boolean[] checked = new boolean[this.tags.size()];

		// Without display names, rows show the raw tag values.
		if (this.displayNames == null)
			this.displayNames = new ArrayList<String>(this.tags);

		if (this.selectedDisplay == null) {
			this.selectedDisplay = new ArrayList<String>();
			for (String selected : this.selectedTags) {
				if (this.tags.contains(selected))
					selected = this.displayNames.get(this.tags.indexOf(selected));
				this.selectedDisplay.add(selected);
			}

		}

		int i = 0;
		for (String item : this.displayNames) {
			items[i] = item;
			i++;
		}

		i = 0;
		// Ticks come from selectedTags membership by value, so they stay correct even when display
		// names differ from the tags.
		for (String selected : this.tags) {
			if (this.selectedTags.contains(selected))
				checked[i] = true;
			else
				checked[i] = false;
			i++;
		}

		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					// Skips values already stored, so a tag is kept only once.
					if (!TagSelectionDialog.this.selectedTags.contains(TagSelectionDialog.this.tags.get(which))) {
						TagSelectionDialog.this.selectedTags.add(TagSelectionDialog.this.tags.get(which));
						TagSelectionDialog.this.selectedDisplay.add(TagSelectionDialog.this.displayNames.get(which));
					}
				} else {
					// Walks backward so that removing an entry does not shift indices still to be
					// checked. An entry is removed if either its value or its display name matches
					// the row.
					for (int i = TagSelectionDialog.this.selectedTags.size() - 1; i >= 0; i--)
						if (TagSelectionDialog.this.selectedTags.get(i).equals(TagSelectionDialog.this.tags.get(which))) {
							TagSelectionDialog.this.selectedTags.remove(i);
							TagSelectionDialog.this.selectedDisplay.remove(i);
						} else if (TagSelectionDialog.this.selectedDisplay.get(i).equals(TagSelectionDialog.this.displayNames.get(which))) {
							TagSelectionDialog.this.selectedTags.remove(i);
							TagSelectionDialog.this.selectedDisplay.remove(i);
						}
				}
			}
		});

		// Add and delete modes override any titleRes set by the caller.
		if (this.addMode)
			this.titleRes = R.string.menu_movie_tags_add;
		else if (this.deleteMode)
			this.titleRes = R.string.menu_movie_tags_delete;

		builder.setTitle(this.titleRes);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (TagSelectionDialog.this.changed) {

					// Example: ticked tags a and b give "a b"; with nothing ticked the string is
					// empty.
					String tagString = "";
					int i = 0;
					for (String tag : TagSelectionDialog.this.selectedTags) {
						if (i > 0)
							tagString += " ";

						tagString += tag;
						i++;
					}

					// Queues one task per target. Only the last target gets true as the sixth
					// argument; for example, three targets yield "Change tags 0" to "Change tags
					// 2", with the flag set on the third.
					if (TagSelectionDialog.this.targetNames != null && TagSelectionDialog.this.targetNames.size() > 0) {
						i = 0;
						for (String name : TagSelectionDialog.this.targetNames) {
							TaskManager.getInstance(getActivity()).addTask(new MovieTagsAction("Change tags " + String.valueOf(i), Task.TaskPriority.NORMAL, name, TagSelectionDialog.this.targetValues.get(i), tagString, i == TagSelectionDialog.this.targetNames.size() - 1, true, TagSelectionDialog.this.addMode, TagSelectionDialog.this.deleteMode));
							i++;
						}
					} else {
						// Without targets, a single task uses the name and value from
						// setChangeName and setChangeValue, with add and delete mode passed as
						// false.
						TaskManager.getInstance(getActivity()).addTask(new MovieTagsAction("Change tags", Task.TaskPriority.NORMAL, TagSelectionDialog.this.changeName, TagSelectionDialog.this.changeValue, tagString, true, false, false, false));
					}
				} else {

					// The listener gets display names, values and selectedIndex; the callback gets
					// the same two lists.
					if (TagSelectionDialog.this.listener != null)
						TagSelectionDialog.this.listener.onItemsChanged(TagSelectionDialog.this.selectedDisplay, TagSelectionDialog.this.selectedTags, TagSelectionDialog.this.selectedIndex);

					if (TagSelectionDialog.this.callback != null)
						TagSelectionDialog.this.callback.saveVpsServices(TagSelectionDialog.this.selectedDisplay, TagSelectionDialog.this.selectedTags);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		// The dialog has a single neutral slot: select-none comes first, then the tag editor (not
		// in add or delete mode), then the VPS preset.
		if (this.showNeutral)
			builder.setNeutralButton(R.string.select_none, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reports an empty selection without clearing the stored lists.
					if (TagSelectionDialog.this.listener != null)
						TagSelectionDialog.this.listener.onItemsChanged(new ArrayList<String>(), new ArrayList<String>(), TagSelectionDialog.this.selectedIndex);

					if (TagSelectionDialog.this.callback != null)
						TagSelectionDialog.this.callback.saveVpsServices(new ArrayList<String>(), new ArrayList<String>());
				}
			});
		else if (this.showTagEditor && !this.addMode && !this.deleteMode)
			builder.setNeutralButton(R.string.tag_editor_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TagEditorDialog tagsDialog = new TagEditorDialog();
					tagsDialog.activity = getActivity();
					tagsDialog.targetFragment = TagSelectionDialog.this;
					tagsDialog.show(getFragmentManager(), "fragment_tag_editor");
				}
			});
		else if (this.showVpsDefault)
			builder.setNeutralButton(R.string.vps_default, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Acts only when a callback is set. It replaces the selection with every entry
					// whose upper-cased display name starts with one of the listed prefixes, then
					// saves it at once.
					if (TagSelectionDialog.this.callback != null) {

						TagSelectionDialog.this.selectedDisplay.clear();
						TagSelectionDialog.this.selectedTags.clear();

						for (int i = 0; i < TagSelectionDialog.this.displayNames.size(); i++) {
							String display = TagSelectionDialog.this.displayNames.get(i);
							if (display.toUpperCase().startsWith("DAS ERSTE") || display.toUpperCase().startsWith("ZDF") || display.toUpperCase().startsWith("ARTE") || display.toUpperCase().startsWith("BR") || display.toUpperCase().startsWith("ARD") || display.toUpperCase().startsWith("3SAT") || display.toUpperCase().startsWith("HR") || display.toUpperCase().startsWith("KIKA") || display.toUpperCase().startsWith("ORF") || display.toUpperCase().startsWith("SERVUS") || display.toUpperCase().startsWith("PHOENIX") || display.toUpperCase().startsWith("RBB") || display.toUpperCase().startsWith("SRF") || display.toUpperCase().startsWith("SR") || display.toUpperCase().startsWith("SWR") || display.toUpperCase().startsWith("TELE") || display.toUpperCase().startsWith("WDR") || display.toUpperCase().startsWith("NDR")) {
								TagSelectionDialog.this.selectedDisplay.add(TagSelectionDialog.this.displayNames.get(i));
								TagSelectionDialog.this.selectedTags.add(TagSelectionDialog.this.tags.get(i));
							}
						}
						TagSelectionDialog.this.callback.saveVpsServices(TagSelectionDialog.this.selectedDisplay, TagSelectionDialog.this.selectedTags);
					}
				}
			});

		this.dialog = builder.create();
		return this.dialog;
	}

	/**
	 * Clears showNeutral so the tag editor button takes the neutral slot.
	 */
	public final void enableTagEditor() {
		this.showNeutral = false;
		this.showTagEditor = true;
	}

	public final void resetIndex() {
		this.selectedIndex = 0;
	}

	public final void setAddMode(boolean addMode) {
		this.addMode = addMode;
	}

	public final void setChangeName(String changeName) {
		this.changeName = changeName;
	}

	public final void setChangeValue(String changeValue) {
		this.changeValue = changeValue;
	}

	public final void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	public final void setListener(DreamFragment listener) {
		this.listener = listener;
	}

	public final void markChanged() {
		this.changed = true;
	}

	/**
	 * Stores the given list itself, so later ticks change the caller's list. Any non-blank
	 * selected tag missing from tags is appended to tags, and to displayNames if that exists, so
	 * it still shows as a row. Call this after setTags, because with tags null nothing is
	 * appended.
	 */
	public final void setSelectedTags(List<String> tags) {
		this.selectedTags = tags;

		for (String tag : this.selectedTags)
			if (this.tags != null && !this.tags.contains(tag)) {
				if (tag.trim().length() > 0) {
					this.tags.add(tag);
					if (this.displayNames != null)
						this.displayNames.add(tag);
				}
			}
	}

	public final void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * @param targetNames the targetNames to set
	 */
	public final void setTargetNames(List<String> targetNames) {
		this.targetNames = targetNames;
	}

	/**
	 * @param targetValues the targetValues to set
	 */
	public final void setTargetValues(List<String> targetValues) {
		this.targetValues = targetValues;
	}
}
