/*
 * Loads M3G scene files and hands parts of them to the game: single nodes, selected groups, flat
 * mesh lists, and texture changes on existing meshes. Each loader takes the first World in the
 * file and works on its direct children. Nodes returned for reuse are detached first, because an
 * M3G node can have only one parent. loadFrames reads a stream of shorts into the static frame
 * arrays that other classes read.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class ModelLoader {
	public static int[] xOffsets = { 97, 623, 0, 462, -115, 264, -225, 73, -350,
			-143, -454, -328, -472, -387, -469, -440, -444, -493, -399, -533,
			-365, -549, -199, -593, -43, -634, 113, -675, 373, 409, 373, 551,
			362, 603, 329, 655, 282, 687, 224, 699, 166, 686, 120, 655, 95,
			624, 74, -169, 74, -73, 74, 33, 74, 148, 74, 272, 74, 397, 74, 492,
			-26, -375, -26, -267, -26, -140, -26, -11, -26, 109, -26, 243, -26,
			376, 374, -268, 374, -411, 374, -549, 364, -609, 332, -657, 282,
			-691, 224, -704, 184, -699, 148, -682, 324, -268, 324, -375, 309,
			-443, 273, -498, 217, -537, 149, -550, 104, -544, 324, 245, 324,
			374, 309, 436, 272, 498, 216, 532, 149, 547, 104, 542, 62, 526 };

	public static int[] yOffsets = { 80, 12, 442, 0, 10, 45, -430, 30, -200,
			-370, 20, -510, 445, 8, 575, 360, 15, 725, 190, 10, 730, 50, 20,
			30, 100, 65, 330, -225, 5, -90, -40, 10, -5, -95, 8, 215, 430, 20,
			-415, 275, 10, -620, 190, 15, -660, 270, 15, -415, 235, 1, -585,
			105, 30, -545, 325, 30, 245, 345, 10, 475, 45, 40, 530 };

	/**
	 * frameA, frameB, frameC and, when betting, frameD each hold one frame copied out by
	 * loadFrames.
	 */
	public static int[] frameA;

	public static int[] frameB;

	static int[] frameD;

	public static int[] frameC;

	/**
	 * Returns the first child of the first World in the file, or null when the file has no World.
	 * Load errors are swallowed.
	 */
	public static Node loadNode(String name) {
		Object3D[] objects = null;
		try {
			objects = Loader.load(name);
		} catch (Exception e) {
		}
		for (int i = 0; i < objects.length; i++)
			if (objects[i] instanceof World)
				return ((World) objects[i]).getChild(0);
		return null;
	}

	/**
	 * Returns the World child at index, detached from the World so it can be attached elsewhere. A
	 * child that is not a Group is treated as a Mesh.
	 */
	public static Node loadChildNode(String name, int index) {
		Object3D[] objects = null;
		try {
			objects = Loader.load(name);
		} catch (Exception e) {
		}
		for (int i = 0; i < objects.length; i++)
			if (objects[i] instanceof World) {
				World world = (World) objects[i];
				Node node = null;
				if (world.getChild(index) instanceof Group)
					node = (Group) world.getChild(index);
				else
					node = (Mesh) world.getChild(index);
				if (node != null)
					world.removeChild(node);
				return node;
			}
		return null;
	}

	/**
	 * Duplicates each child of the scene node into a new array, in the same order.
	 */
	static Node[] duplicateNodes(SceneNode sceneNode) {
		Node[] nodeArr = new Node[sceneNode.children.length];
		for (int i = 0; i < sceneNode.children.length; i++)
			nodeArr[i] = (Node) sceneNode.children[i].duplicate();
		return nodeArr;
	}

	/**
	 * Keeps the Group children whose index is first, second or 6. Example: with Groups at 2, 4 and
	 * 6 and first 2, second 4, the result holds those three in that order. With no match the
	 * result is null.
	 */
	public static Node[] loadGroupsFiltered(String name, int first, int second,
			int third) {
		Object3D[] objects = null;
		Node[] nodeArr = null;
		int count = 0;
		try {
			objects = Loader.load(name);
		} catch (Exception e) {
		}
		for (int i = 0; i < objects.length; i++)
			if (objects[i] instanceof World) {
				World world = (World) objects[i];
				for (int j = 0; j < world.getChildCount(); j++) {
					Node child = world.getChild(j);
					if (child instanceof Group
							&& (j == first || j == second || j == 6)) {
						// The array grows by one per match, and the earlier entries are copied
						// over.
						Node[] tmp = new Node[count + 1];
						if (nodeArr != null)
							System.arraycopy(nodeArr, 0, tmp, 0, nodeArr.length);
						tmp[count] = (Group) child;
						nodeArr = tmp;
						count++;
					}
				}
				// Detaching waits until the scan is done, because removing a child during the scan
				// would shift the indices being matched.
				if (nodeArr != null)
					for (int j = 0; j < nodeArr.length; j++)
						world.removeChild(nodeArr[j]);
				return nodeArr;
			}
		return null;
	}

	/**
	 * Flattens the children of every top-level Group into one array, in file order, without
	 * detaching them. Example: Groups with 2 and 3 children give 5 entries. A World with no Group
	 * children gives null.
	 */
	public static Node[] collectMeshes(String name) {
		Object3D[] objects = null;
		Node[] nodeArr = null;
		int count = 0;
		try {
			objects = Loader.load(name);
		} catch (Exception e) {
		}
		for (int i = 0; i < objects.length; i++)
			if (objects[i] instanceof World) {
				World world = (World) objects[i];
				for (int j = 0; j < world.getChildCount(); j++) {
					Node child = world.getChild(j);
					if (child instanceof Group) {
						Group group = (Group) child;
						for (int k = 0; k < group.getChildCount(); k++) {
							Node[] tmp = new Node[count + 1];
							if (nodeArr != null)
								System.arraycopy(nodeArr, 0, tmp, 0,
										nodeArr.length);
							tmp[count] = (Mesh) group.getChild(k);
							nodeArr = tmp;
							count++;
						}
					}
				}
				return nodeArr;
			}
		return null;
	}

	/**
	 * Puts a new Appearance on submesh 0, with the image as an RGB texture, replace blending and
	 * nearest filtering. The new Appearance replaces whatever the mesh had. On any failure the
	 * mesh is left as it was.
	 */
	public static void applyTexture(Node node, String path) {
		Image2D image2D = null;
		try {
			image2D = new Image2D(Image2D.RGB,
					Image.createImage(path));
			Appearance appearance = new Appearance();
			Texture2D texture;
			(texture = new Texture2D(image2D))
					.setBlending(Texture2D.FUNC_REPLACE);
			texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
			appearance.setTexture(0, texture);
			((Mesh) node).setAppearance(0, appearance);
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps only the image of texture unit 0 on the chosen appearance, so its blending and
	 * filtering stay. The path comes from RaceSceneSetup.imagePaths.
	 */
	public static void setTextureFromArray(Node node, int appearanceIndex,
			int textureIndex) {
		Image image = null;
		Image2D image2D = null;
		Appearance appearance = ((Mesh) node)
				.getAppearance(appearanceIndex);
		try {
			image = Image
					.createImage(RaceSceneSetup.imagePaths[textureIndex]);
			image2D = new Image2D(Image2D.RGB, image);
		} catch (Exception e) {
		}
		Texture2D texture;
		(texture = appearance.getTexture(0)).setImage(image2D);
	}

	// The stream holds six frames of shorts; the chosen frames are copied out.
	static void loadFrames(InputStream inputStream, int frameIndexA,
			int frameIndexB, int frameIndexC, int frameIndexD) {
		int[] frameDataB = null;
		int frameSize = 0;
		DataInputStream dataStream = null;
		try {
			// available() counts bytes, and each value is a two-byte short. Example: 1200 bytes
			// give 600 shorts and a frame size of 100, so frame index 2 is shorts 200 to 299.
			int totalAvailable = (dataStream = new DataInputStream(inputStream))
					.available() / 2;
			frameSize = totalAvailable / 6;
			frameDataB = new int[totalAvailable];
			for (int i = 0; i < totalAvailable; i += 2) {
				frameDataB[i] = dataStream.readShort();
				frameDataB[i + 1] = dataStream.readShort();
			}
		} catch (Exception e) {
		} finally {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
		}

		// Each frame index must be 0 to 5 to stay inside the six frames.
		frameA = new int[frameSize];
		frameB = new int[frameSize];
		frameC = new int[frameSize];
		// frameD is only built and filled when betting; otherwise it keeps its earlier value.
		if (BaseScreen.betting)
			frameD = new int[frameSize];
		System.arraycopy(frameDataB, frameIndexA * frameSize, frameA, 0,
				frameA.length);
		System.arraycopy(frameDataB, frameIndexB * frameSize, frameB, 0,
				frameB.length);
		System.arraycopy(frameDataB, frameIndexC * frameSize, frameC, 0,
				frameC.length);
		if (BaseScreen.betting)
			System.arraycopy(frameDataB, frameIndexD * frameSize, frameD, 0,
					frameD.length);
	}

	/**
	 * Follows the first child down through Groups until it reaches a mesh, then sets linear
	 * filtering on texture unit 0 of that mesh's first appearance. MorphingMesh and SkinnedMesh
	 * are both Mesh subclasses, so the cast holds for all three.
	 */
	public static void setTextureFiltering(Node node, int filterMode) {
		Appearance appearance = null;
		boolean found = false;
		do {
			if (node instanceof Group)
				node = ((Group) node).getChild(0);
			if (node instanceof Mesh || node instanceof MorphingMesh
					|| node instanceof SkinnedMesh)
				found = true;
		} while (!found);
		if (node instanceof Mesh || node instanceof MorphingMesh
				|| node instanceof SkinnedMesh)
			appearance = ((Mesh) node).getAppearance(0);
		if (appearance != null) {
			Texture2D texture;
			(texture = appearance.getTexture(0)).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
		}
	}
}
