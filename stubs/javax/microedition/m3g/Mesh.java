// Stand-in for JSR-184 (M3G), which no registry serves: only what 7s Derby 3D calls; it draws nothing.
// A blank model has no geometry, so one node shape serves the callers that take a model's part
// as a Group and those that take it as a Mesh: here a Mesh is also a Group of blank parts.
package javax.microedition.m3g;

public class Mesh extends Group {
    private final Appearance[] appearances = new Appearance[4];

    Mesh() {
        for (int i = 0; i < appearances.length; i++) {
            appearances[i] = new Appearance();
            appearances[i].setTexture(0, new Texture2D(null));
        }
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Object3D duplicate() {
        Mesh m = new Mesh();
        System.arraycopy(appearances, 0, m.appearances, 0, appearances.length);
        copyChildren(m);
        return m;
    }
}
