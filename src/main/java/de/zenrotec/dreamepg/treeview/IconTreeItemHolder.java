/*
 * Builds the row view for one node of a tree: its label, an icon drawn from the text of a string
 * resource, and an arrow that is visible only when the node has children. Clicking the arrow or
 * the icon does not expand the node here; instead it broadcasts TREE_ARROW_CLICK with the item
 * through EpgManager. toggle swaps the arrow glyph between down and right as the node opens or
 * closes.
 */
package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem>
{
	private PrintView arrowView;
	private TextView tvValue;
	private TreeNode node;
	private IconTreeItem treeItem;

	public IconTreeItemHolder(Context context)
	{
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItem item)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(getLayout(), null, false);

		tvValue = (TextView) view.findViewById(R.id.node_value);
		tvValue.setText(item.label);
		PrintView iconView = (PrintView) view.findViewById(com.unnamed.b.atv.R.id.icon);
		iconView.setIconText(context.getResources().getString(item.iconRes));
		this.arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
		// The click listeners read this field when clicked, so they report the item from the last
		// createNodeView call on this holder.
		this.treeItem = item;

		if (node.getChildren().size() == 0)
			arrowView.setVisibility(View.INVISIBLE);
		else
			arrowView.setVisibility(View.VISIBLE);

		arrowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EpgManager.getInstance(context).notifyListeners("TREE_ARROW_CLICK", treeItem);
			}
		});

		iconView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EpgManager.getInstance(context).notifyListeners("TREE_ARROW_CLICK", treeItem);
			}
		});

		this.node = node;

		// Hide delete button for root nodes
		if (node.getLevel() == 1)
			view.findViewById(R.id.btn_delete).setVisibility(View.GONE);

		return view;
	}

	@Override
	public void toggle(boolean active)
	{
		// toggle uses arrowView, so it can only run after createNodeView has set it.
		arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
	}

	public int getLayout()
	{
		return R.layout.tree_item_node;
	}

	/**
	 * Plain data for one node; the constructor does not set node, which stays null until it is
	 * assigned.
	 */
	public static class IconTreeItem
	{
		public int iconRes;
		public String label;
		public String key;
		public final View view;
		public int level;
		public final boolean disabled;
		public TreeNode node;

		public IconTreeItem(int iconRes, String key, String label, int level, View view, boolean disabled)
		{
			this.iconRes = iconRes;
			this.label = label;
			this.key = key;
			this.view = view;
			this.level = level;
			this.disabled = disabled;
		}
	}
}
