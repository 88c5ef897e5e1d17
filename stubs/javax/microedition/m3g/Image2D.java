// Stand-in for JSR-184 (M3G), which no registry serves: only what 7s Derby 3D calls; it draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    /**
     * Both arguments are ignored here, while M3G throws on a null image.
     */
    public Image2D(int format, Object image) {
    }
}
