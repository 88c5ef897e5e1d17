// Stand-in for JSR-184 (M3G), which no registry serves: only what 7s Derby 3D calls; it draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int PERSPECTIVE = 49;
    private final float[] params = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    public int getProjection(float[] out) {
        System.arraycopy(params, 0, out, 0, 4);
        return PERSPECTIVE;
    }

    public Object3D duplicate() {
        Camera c = new Camera();
        c.setPerspective(params[0], params[1], params[2], params[3]);
        return c;
    }
}
