/*
 * Builds a tree row with a checkbox whose tick mirrors the node's selected flag. Clicking the
 * checkbox applies the chosen state to the node and every descendant through selectChildren,
 * updating the checkboxes of descendants whose views exist. areChildrenSelected tests whether a
 * whole subtree matches a state, and updateParentState uses it to tick ancestors whose subtree
 * matches. The entry whose key equals the movie directory stays ticked and locked while
 * isDefaultNodeDisabled returns true.
 */
package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

public class IconTreeItemHolderSelectable extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderSelectable.IconTreeItemSelectable> {
    private TextView tvValue;
    private CheckBox checkbox;

    TreeNode holderNode;

    public IconTreeItemSelectable treeItem;

    private PrintView arrowView;


    public IconTreeItemHolderSelectable(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItemSelectable value)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(getLayout(), null, false);
        tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.label);
        PrintView iconView = (PrintView) view.findViewById(com.unnamed.b.atv.R.id.icon);
        iconView.setIconText(context.getResources().getString(value.iconRes));
        this.arrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        this.treeItem = value;

        if (node.getChildren().size() == 0)
            arrowView.setVisibility(View.INVISIBLE);
        else
            arrowView.setVisibility(View.VISIBLE);

        this.checkbox = (CheckBox) view.findViewById(R.id.node_selector);
        this.checkbox.setChecked(node.isSelected());
        // The default movie directory entry is forced selected and locked; subclasses can return
        // false from isDefaultNodeDisabled to let it be changed. Disabled items are shown unticked
        // and locked, but their node's selected flag is left as it was.
        if (EpgManager.getInstance().getMovieDir(true).equals(treeItem.key) && isDefaultNodeDisabled())
        {
            node.setSelected(true);
            this.checkbox.setChecked(true);
            this.checkbox.setEnabled(false);
        }
        else if (treeItem.disabled)
        {
            this.checkbox.setChecked(false);
            this.checkbox.setEnabled(false);
        }
        else
        {
            this.checkbox.setEnabled(true);
        }

        this.checkbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When onClick runs, the CheckBox has already toggled itself, so newState holds
                // the state from before the click, and !newState, passed to selectChildren, is the
                // state the user just chose.
                boolean newState = !checkbox.isChecked();
                areChildrenSelected(holderNode, newState, true);
                selectChildren(holderNode, !newState);
            }
        });

        // Assigned after the listener is created; the listener reads holderNode only when clicked.
        this.holderNode = node;

        // Hide delete button for root nodes
        if (node.getLevel() == 1)
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);

        return view;
    }

    private void updateParentState(TreeNode node, boolean checked)
    {
        TreeNode parent = node;
        // Climbs while the parent has a view holder, and each such holder must be of this class
        // for the cast. Only the ancestor's checkbox changes, not its selected flag.
        while (parent.getParent() != null && parent.getParent().getViewHolder() != null)
        {
            parent = parent.getParent();
            if (areChildrenSelected(parent, checked, false))
                ((IconTreeItemHolderSelectable) parent.getViewHolder()).checkbox.setChecked(checked);
        }
    }

    final void selectChildren(TreeNode parent, boolean checked)
    {
        // Depth-first: each child is set before its own children, and the parent is set last;
        // children without a built view get only the flag.
        for (TreeNode node : parent.getChildren())
        {
            node.setSelected(checked);
            if (node.getViewHolder() != null)
                ((IconTreeItemHolderSelectable) node.getViewHolder()).checkbox.setChecked(checked);
            selectChildren(node, checked);
        }
        parent.setSelected(checked);
     }

    final boolean areChildrenSelected(TreeNode parent, boolean checked, boolean parentrelevant)
    {
        // Returns false at the first descendant whose flag differs from checked; for example, a
        // parent with one selected and one unselected child gives false for checked true. With no
        // children the result is true, or, when parentrelevant is set, whether the parent's own
        // flag matches.
        for (TreeNode node : parent.getChildren())
        {
            if (node.isSelected() != checked)
                return false;
            else if (!areChildrenSelected(node, checked, true))
                return false;
        }
        if (!parentrelevant || parent.isSelected() == checked)
            return true;
        else
            return false;
    }

    public int getLayout()
    {
        return R.layout.tree_item_node_selectable;
    }

    @Override
    public void toggle(boolean active)
    {
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    public static class IconTreeItemSelectable
    {
        public int iconRes;
        public String label;
        public String key;
        public final View view;
        public int level;
        public final boolean disabled;
        public TreeNode node;

        public IconTreeItemSelectable(int iconRes, String key, String label, int level, View view, boolean disabled)
        {
            this.iconRes = iconRes;
            this.label = label;
            this.key = key;
            this.view = view;
            this.level = level;
            this.disabled = disabled;
        }
    }

    /**
     * Always true here, which locks the default movie directory entry in createNodeView.
     */
    public boolean isDefaultNodeDisabled()
    {
        return true;
    }
}
