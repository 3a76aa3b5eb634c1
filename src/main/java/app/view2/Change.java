/*
 * One child event: a change type, the child's indexed node, the child's key in prevNode, and an
 * optional preceding key in movedFrom. The event generator reads prevNode as the child key.
 */
package app.view2;

import app.view.ChangeType;
import nodes.IndexedNode;
import nodes.Node;

public class Change {
    private ChangeType type;
    private IndexedNode node;
    private Node prevNode;
    private Node movedFrom;

    /**
     * Leaves prevNode and movedFrom null. The event generator uses this form for VALUE events that
     * carry the whole view.
     */
    public Change(ChangeType type, IndexedNode node) {
        this.type = type;
        this.node = node;
    }

    public Change(ChangeType type, IndexedNode node, Node prevNode) {
        this.type = type;
        this.node = node;
        this.prevNode = prevNode;
        this.movedFrom = null;
    }

    public Change(ChangeType type, IndexedNode node, Node prevNode, Node movedFrom) {
        this.type = type;
        this.node = node;
        this.prevNode = prevNode;
        this.movedFrom = movedFrom;
    }

    public Node getPrevNode() {
        return prevNode;
    }

    public ChangeType getType() {
        return type;
    }

    public IndexedNode getNode() {
        return node;
    }

    /**
     * Prints only the type and the key, not the node or the preceding key.
     */
    @Override
    public String toString() {
        return "Change: " + type + " " + prevNode;
    }
}
