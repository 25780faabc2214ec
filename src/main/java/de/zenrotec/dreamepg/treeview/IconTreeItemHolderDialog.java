/*
 * Builds the tree row used in a dialog: a label, an icon from the text of a string resource, and
 * an arrow that is visible only for nodes with children. Clicks on the arrow or the icon expand or
 * collapse the node directly through the owning tree view, without sending any event, and toggle
 * then switches the arrow glyph between down and right.
 */
package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import de.zenrotec.dvbc.player.R;

public class IconTreeItemHolderDialog extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderDialog.IconTreeItemDialog> {
    private TextView tvValue;

    public IconTreeItemDialog treeItem;

    private PrintView arrowView;

    public IconTreeItemHolderDialog(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItemDialog value)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(getLayout(), null, false);
        tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.label);
        PrintView iconView = (PrintView) view.findViewById(com.unnamed.b.atv.R.id.icon);
        iconView.setIconText(context.getResources().getString(value.iconRes));
        this.arrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        // Kept so the click listeners can reach the item's node at click time.
        this.treeItem = value;

        if (node.getChildren().size() == 0)
            arrowView.setVisibility(View.INVISIBLE);
        else
            arrowView.setVisibility(View.VISIBLE);

        arrowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // treeItem.node must be assigned before a click, since the IconTreeItemDialog
                // constructor leaves it null; a collapsed node is expanded and an expanded one
                // collapsed.
                if (treeItem.node.isExpanded())
                    getTreeView().collapseNode(treeItem.node);
                else
                    getTreeView().expandNode(treeItem.node);
            }
        });

        iconView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (treeItem.node.isExpanded())
                    getTreeView().collapseNode(treeItem.node);
                else
                    getTreeView().expandNode(treeItem.node);
            }
        });

        // Hide delete button for root nodes
        if (node.getLevel() == 1)
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);

        return view;
    }

    public int getLayout()
    {
        return R.layout.tree_item_node_dialog;
    }

    @Override
    public void toggle(boolean active)
    {
        // Needs arrowView, so it works only after createNodeView has run.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * label is shown in node_value, and iconRes names the string resource whose text is drawn as
     * the icon; view and disabled are fixed at construction, while node stays null until assigned.
     */
    public static class IconTreeItemDialog
    {
        public int iconRes;
        public String label;
        public String key;
        public final View view;
        public int level;
        public final boolean disabled;
        public TreeNode node;

        public IconTreeItemDialog(int iconRes, String key, String label, int level, View view, boolean disabled)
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
