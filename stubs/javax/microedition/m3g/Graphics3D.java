// Stand-in for JSR-184 (M3G), which no registry serves: only what 7s Derby 3D calls; it draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * Binds nothing and checks nothing here, while M3G throws if a target is already bound.
     */
    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void render(Node node, Transform transform) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }
}
