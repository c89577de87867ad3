/*
 * Static state shared by play: the animator, the hero, the current map, and the camera in map
 * coordinates.
 */
package unnamed;

public final class World {

	public static Animator animator = new Animator();
	public static Controller controller = new Controller();
	public static GameMap map;
	public static int cameraX;
	public static int cameraY;
}
