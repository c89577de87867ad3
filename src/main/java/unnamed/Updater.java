/*
 * Clamps the camera to the range 0 through map size minus screen size. max is applied last, so a
 * map smaller than the screen pins the camera at 0.
 */
package unnamed;

public final class Updater {

	/** Keeps the camera inside the current map. */
	public static void update() {
		if (World.map != null) {
			World.cameraX = Math.max(0, Math.min(World.cameraX, World.map.width - MainCanvas.screenWidth));
			World.cameraY = Math.max(0, Math.min(World.cameraY, World.map.height - MainCanvas.screenHeight));
		}
	}
}
