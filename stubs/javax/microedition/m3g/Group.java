// Stand-in for JSR-184 (M3G), which no registry serves: only what 7s Derby 3D calls; it draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    void addChild(Node child) {
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }

    public Object3D duplicate() {
        Group g = new Group();
        copyChildren(g);
        return g;
    }

    final void copyChildren(Group g) {
        for (int i = 0; i < children.size(); i++)
            g.addChild((Node) getChild(i).duplicate());
    }
}
