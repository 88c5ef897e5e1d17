/*
 * Wraps an M3G node or an array of child nodes with its own row-major 4x4 matrix and renders them
 * through the shared Graphics3D, using that matrix as the transform. Indexes 3, 7 and 11 hold the
 * x, y and z position, and the upper-left 3x3 block holds the rotation; the move and turn methods
 * edit the array directly or through a Transform. Animation uses an integer frame counter that the
 * advance methods step and node.animate applies.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * This basically contains and represents a Node.
 */
public final class SceneNode {

    /**
     * Shared by every instance; each method loads it from its own matrix before use, so nothing
     * carries over between calls.
     */
    private static Transform transform = new Transform(); // used internally by multiple Nodes/objects, use with care.
    private float[] matrix = new float[16];
    protected Node node = null;
    protected Node[] children = null;
    int frame = 0;

    public SceneNode(Node oNode) {
        node = oNode;

        // initialize matrix to identity
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    /**
     * The int is not used; this gives an empty children array that addChild can grow, while
     * SceneNode() leaves both children and node null.
     */
    public SceneNode(int i) {
        children = new Node[0];

        // initialize matrix to identity
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    public SceneNode(Node[] oChildren) {
        this();
        children = oChildren;
    }

    public SceneNode() {
        // initialize matrix to identity
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    public final void render() {
        try {
            transform.set(matrix);
            // Any exception from rendering is swallowed, and this node is simply not drawn that
            // frame.
            BaseScreen.graphics3D.render(node, transform);
        }
        catch (Exception exp) {
        }
    }

    public final void advance(int iFramesToAdvance) {
        frame += iFramesToAdvance;
        node.animate(frame);
    }

    public final void animate() {
        node.animate(frame);
    }

    public final void advanceLooping(int iLoopStart, int iLoopEnd) {
        // Steps the counter but does not call animate, so the pose changes only on the next
        // animate(); past iLoopEnd it restarts at iLoopStart and drops the overshoot.
        frame += BaseScreen.frameDelta + BaseScreen.heroSpeed;

        if (frame > iLoopEnd) {
            frame = iLoopStart;
        }
    }

    public final void animateClamped(int iFrameLimit) {
        // The compound assignment truncates the float sum to int: frame 10 with frameDelta 6 gives
        // 11.5, which is stored as 11.
        frame += (BaseScreen.frameDelta * 0.25f);

        if (frame > iFrameLimit) {
            frame = iFrameLimit;
        }

        node.animate(frame);
    }

    public final void animateChildren() {
        transform.set(matrix);

        for (int i = 0; i < children.length; i++) {
            children[i].animate(frame);
            BaseScreen.graphics3D.render(children[i], transform);
        }
    }

    public final void renderChildren() {
        transform.set(matrix);
        int nChildren = children.length;

        for (int i = 0; i < nChildren; i++) {
            BaseScreen.graphics3D.render(children[i], transform);
        }
    }

    public final void rotate(float fD, float fX, float fY, float fZ) {
        transform.set(matrix);
        // The angle is in degrees, and post-multiplying takes the axis in the node's local frame.
        transform.postRotate(fD, fX, fY, fZ);
        transform.get(matrix);
    }

    public final void setPosition(float fPosX, float fPosY, float fPosZ) {
        matrix[3] = fPosX;
        matrix[7] = fPosY;
        matrix[11] = fPosZ;
    }

    public final void translate(float fDeltaX, float fDeltaY, float fDeltaZ) {
        matrix[3] += fDeltaX;
        matrix[7] += fDeltaY;
        matrix[11] += fDeltaZ;
    }

    public final float getX() {
        return matrix[3];
    }

    public final float getY() {
        return matrix[7];
    }

    public final float getZ() {
        return matrix[11];
    }

    public final float getMatrixElement(int iIndex) {
        return matrix[iIndex];
    }

    public final void resetRotation() {
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[4] = 0.0f;
        matrix[6] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        // Also zeroes matrix[11], the z position, while x and y are kept.
        matrix[11] = 0.0f;
    }

    public final void moveForward(float single) {
        // Moves along the negative local z axis in the x-z plane only; with no rotation, a step of
        // 2 lowers z by 2.
        matrix[3] -= (matrix[2] * single);
        matrix[11] -= (matrix[10] * single);
    }

    public final void moveLeft(float single) {
        // Uses the local x axis (column 0); y never changes.
        matrix[3] -= (matrix[0] * single);
        matrix[11] -= (matrix[8] * single);
    }

    public final void moveRight(float single) {
        matrix[3] += (matrix[0] * single);
        matrix[11] += (matrix[8] * single);
    }

    public final void turnLeft(float single) {
        transform.set(matrix);
        transform.postRotate(single, 0.0f, 1.0f, 0.0f);
        transform.get(matrix);
    }

    public final void turnRight(float single) {
        transform.set(matrix);
        transform.postRotate(single, 0.0f, -1.0f, 0.0f);
        transform.get(matrix);
    }

    public final void setPartVisible(int type, int index, boolean flag) {
        if (type == 0) {
            // type 0 shows or hides a Group child, 1 the node as a Mesh, 2 the node itself, 3 an
            // entry of children and 4 a Mesh child of the Group. index is ignored for types 1 and
            // 2, and other types do nothing.
            Group g = (Group) ((Group) node).getChild(index);
            g.setRenderingEnable(flag);
        } else if (type == 1) {
            Mesh m = (Mesh) node;
            m.setRenderingEnable(flag);
        } else if (type == 2) {
            node.setRenderingEnable(flag);
        } else if (type == 3) {
            children[index].setRenderingEnable(flag);
        } else if (type == 4) {
            Mesh m = (Mesh) ((Group) node).getChild(index);
            m.setRenderingEnable(flag);
        }
    }

    public final void addChild(Node oChild) {
        // Copies into an array one longer on every call; children must not be null.
        Node[] newChildren = new Node[children.length + 1];
        System.arraycopy(children, 0, newChildren, 0, children.length);
        newChildren[children.length] = oChild;
        children = newChildren;
    }

    public final Node getChild(int iChildIndex, int iType) {
        switch (iType) {
            case 0:
                return children[iChildIndex];

            case 1:
                return (Mesh) ((Group) node).getChild(iChildIndex);

            default:
                return null;
        }
    }

    public final void clearChildren() {
        // null all Node references
        int nChildren = children.length;
        for (int i = 0; i < nChildren; i++) {
            // Only the references are cleared; the array keeps its length.
            children[i] = null;
        }
    }

    public final void setChildren(Node[] oChildren) {
        // Only the diagonal is reset; off-diagonal rotation terms and the position stay as they
        // were.
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
        this.children = oChildren;
    }

    public final void renderPair(float fX, boolean bFlag, int iAngle) {
        // Child 0 turns by iAngle about y and child 1 by -iAngle, each at a fixed offset, so the
        // pair turns mirror-wise.
        transform.setIdentity();
        transform.postRotate(iAngle, 0.0F, 1.0F, 0.0F);
        ((Group) node).getChild(0).setTransform(transform);
        ((Group) node).getChild(0).setTranslation(10.089F, 0.0F, -4.759F);
        transform.setIdentity();
        transform.postRotate(-iAngle, 0.0F, 1.0F, 0.0F);
        ((Group) node).getChild(1).setTransform(transform);
        ((Group) node).getChild(1).setTranslation(14.672F, 0.0F, -4.759F);

        if (bFlag) {
            // Draws six copies 5 units apart, stepping +x when bFlag is true and -x otherwise;
            // matrix[3] is left at fX + 25 or fX - 25.
            matrix[3] = fX;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX + 5.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX + 10.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX + 15.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX + 20.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX + 25.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);
        } else {
            matrix[3] = fX;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX - 5.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX - 10.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX - 15.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX - 20.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);

            matrix[3] = fX - 25.0F;
            transform.set(matrix);
            BaseScreen.graphics3D.render(node, transform);
        }
    }

    final void setMatrix(float x, float y, float midX, float midZ) {
        // The y argument goes to matrix[11], the z position. midX and midZ act as the sine and
        // cosine of a turn about y: (1, 0) gives 90 degrees and (0, 1) none.
        matrix[3] = x;
        matrix[11] = y;
        matrix[8] = -midX;
        matrix[2] = midX;
        matrix[10] = midZ;
        matrix[0] = midZ;
    }

    final void renderQuad(int x, int z) {
        // Draws the node four times at one spot with x and z scaled by +1 or -1, giving copies
        // flipped in x, z or both; matrix[2] and matrix[8] are not reset, and both slots end at
        // -1.
        matrix[10] = 1.0F;
        matrix[0] = 1.0F;
        matrix[3] = x;
        matrix[11] = z;
        transform.set(matrix);
        BaseScreen.graphics3D.render(node, transform);

        matrix[10] = 1.0F;
        matrix[0] = -1.0F;
        matrix[3] = x;
        matrix[11] = z;
        transform.set(matrix);
        BaseScreen.graphics3D.render(node, transform);

        matrix[0] = 1.0F;
        matrix[10] = -1.0F;
        matrix[3] = x;
        matrix[11] = z;
        transform.set(matrix);
        BaseScreen.graphics3D.render(node, transform);

        matrix[0] = -1.0F;
        matrix[10] = -1.0F;
        matrix[3] = x;
        matrix[11] = z;
        transform.set(matrix);
        BaseScreen.graphics3D.render(node, transform);
    }
}
