package app.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One row of a category tree (goods classes, partner groups ...) whose children are loaded on
 * demand. A tree hangs under a {@link Root}, which keeps the flat list of the rows that are shown:
 * every row whose parents are all expanded, in tree order. Expanding, collapsing or giving a row
 * its children rebuilds that list and tells the root's listener.
 */
public class TreeNode<T extends Map> {
    private final T data;
    private TreeNode parent;
    // null until the children are loaded; an empty list means there are none
    private List<TreeNode> children;
    private boolean expanded;
    private boolean checked;
    private int level;

    public TreeNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        treeChanged();
    }

    /**
     * Null while the children have not been loaded.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = new ArrayList<>();
        addChildren(children);
    }

    public void addChildren(List children) {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        for (Object child : children) {
            TreeNode node = (TreeNode) child;
            node.parent = this;
            node.setLevel(level + 1);
            this.children.add(node);
        }
        treeChanged();
    }

    /**
     * True once children have been loaded and there is at least one, i.e. the row opens onto a
     * deeper level.
     */
    public boolean isLeaf() {
        return children != null && !children.isEmpty();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The rows directly under the root have level 1, their children 2, and so on.
     */
    public int getLevel() {
        return level;
    }

    public int getDepth() {
        return level;
    }

    private void setLevel(int level) {
        this.level = level;
        if (children != null) {
            for (TreeNode child : children) {
                child.setLevel(level + 1);
            }
        }
    }

    private void treeChanged() {
        TreeNode top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        if (top instanceof Root) {
            ((Root) top).refresh();
        }
    }

    /**
     * The invisible top of a tree: its children are the first level that is shown.
     */
    public static class Root<T extends Map> extends TreeNode<T> {
        private final List<TreeNode> visibleNodes = new ArrayList<>();
        private Runnable changeListener;

        public Root(T data) {
            super(data);
            ((TreeNode) this).expanded = true;
        }

        /**
         * The shown rows. The list object stays the same, so an adapter can hold it.
         */
        public List<TreeNode> getVisibleNodes() {
            return visibleNodes;
        }

        public void setChangeListener(Runnable listener) {
            this.changeListener = listener;
        }

        void refresh() {
            visibleNodes.clear();
            collect(this, visibleNodes);
            if (changeListener != null) {
                changeListener.run();
            }
        }

        protected void collect(TreeNode node, List<TreeNode> out) {
            if (node.children == null) {
                return;
            }
            for (TreeNode child : (List<TreeNode>) node.children) {
                out.add(child);
                if (child.expanded) {
                    collect(child, out);
                }
            }
        }
    }

    /**
     * A root for list screens: in tree mode the shown list holds every visible row of the tree,
     * otherwise only the first level.
     */
    public static class Holder<T extends Map> extends Root<T> {
        private boolean treeMode;

        public Holder(T data) {
            super(data);
        }

        public void setTreeMode(boolean treeMode) {
            this.treeMode = treeMode;
            refresh();
        }

        /**
         * The shown rows; the same list object for the life of the holder.
         */
        public List<TreeNode> getItems() {
            return getVisibleNodes();
        }

        /**
         * The shown list, whose first entry is the first top-level row.
         */
        public List<TreeNode> getRoots() {
            return getVisibleNodes();
        }

        public void setRoots(List roots) {
            setChildren(roots);
        }

        public void replaceAll(List roots) {
            setChildren(roots == null ? Collections.emptyList() : roots);
        }

        public void setOnChanged(Runnable listener) {
            setChangeListener(listener);
        }

        @Override
        protected void collect(TreeNode node, List<TreeNode> out) {
            if (treeMode) {
                super.collect(node, out);
            } else if (((TreeNode) this).children != null) {
                out.addAll(((TreeNode) this).children);
            }
        }
    }
}
