/*
 * Each update first ends a loading wait once enough frame ticks have passed, then runs script
 * commands until one makes the script wait or the script ends.
 */
package unnamed;

public final class Animator {

	/** The frameTicks a loading wait lasts. */
	public int ticks;

	public final void update() {
		if (MainCanvas.waiting && MainCanvas.frameTicks >= ticks) {
			MainCanvas.waiting = false;
			MainCanvas.setState(0);
			Script.status = 1;
		}
		while (Script.status == 1) {
			Script.next();
		}
	}
}
