// Stand-in for JSR-184 (M3G), which no registry serves: only what 7s Derby 3D calls; it draws nothing.
// A .m3g placeholder holds only the file identifier; its World is a blank model: parts of parts,
// enough of them for every caller of 7s Derby 3D. A name that is not there fails as the real one does.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("no such resource: " + name);
        try {
            for (int i = 0; i < IDENTIFIER.length; i++)
                if (in.read() != (IDENTIFIER[i] & 0xFF))
                    throw new IOException("not an M3G file: " + name);
        } finally {
            in.close();
        }
        World world = new World();
        fill(world, 8, 2);
        return new Object3D[] { world };
    }

    private static void fill(Group group, int parts, int depth) {
        for (int i = 0; i < parts; i++) {
            Mesh part = new Mesh();
            if (depth > 0)
                fill(part, 4, depth - 1);
            group.addChild(part);
        }
    }
}
