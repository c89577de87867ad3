/*
 * Writes and reads fixed-order records of the script, map, camera and hero state. open makes sure
 * records 1 to 3 exist, so slot i is record i + 1 and setRecord never meets a missing id. A slot's
 * label is its map name, reached by skipping the two script fields. save and load must keep the
 * same field order. Every failure is printed and otherwise ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** Three save slots in the record store "save": script name and position, map, camera, hero. */
public final class SaveData {

	/** Slot labels; null reads them again. */
	public static String[] cache;
	/** True while no game runs: the slots screen then loads. */
	public static boolean pending = true;

	private static RecordStore open() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", true);
		while (store.getNumRecords() < 3) {
			// Adds an empty record. getRecord then returns null for it, which read reports as an
			// empty slot.
			store.addRecord(null, 0, 0);
		}
		return store;
	}

	/** The slot's data, null when it is empty. */
	private static DataInputStream read(int slot) throws Exception {
		RecordStore store = open();
		byte[] data = store.getRecord(slot + 1);
		store.closeRecordStore();
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static String[] readLabels() {
		String[] labels = new String[3];
		for (int i = 0; i < 3; i++) {
			labels[i] = (i + 1) + ". 空";
			try {
				DataInputStream in = read(i);
				if (in != null) {
					// Skips the script name and the position to reach the map name, giving a label
					// such as "1. " followed by that name.
					in.readUTF();
					in.readInt();
					labels[i] = (i + 1) + ". " + in.readUTF();
				}
			} catch (Exception ex) {
				System.out.println("读档出错");
			}
		}
		return labels;
	}

	public static void save(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(Script.name);
			out.writeInt(Script.position);
			out.writeUTF(World.map.name);
			out.writeInt(World.cameraX);
			out.writeInt(World.cameraY);
			out.writeInt(World.controller.x);
			out.writeInt(World.controller.y);
			RecordStore store = open();
			store.setRecord(slot + 1, bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
			// Drops the labels so that updateSlots reads them again and the new label shows.
			cache = null;
		} catch (Exception ex) {
			System.out.println("存档出错");
		}
	}

	/** Puts the saved game back in free play with the script waiting; an empty slot does nothing. */
	public static void load(int slot) {
		try {
			DataInputStream in = read(slot);
			if (in != null) {
				Script.load(MainCanvas.coPack, in.readUTF());
				// Script.load started at 0 and set the script running. The saved position replaces
				// that start, and status 0 keeps the script waiting, so play resumes without
				// running a command.
				Script.position = in.readInt();
				Script.status = 0;
				World.map = new GameMap(MainCanvas.coPack, in.readUTF());
				World.cameraX = in.readInt();
				World.cameraY = in.readInt();
				World.controller.x = in.readInt();
				World.controller.y = in.readInt();
				pending = false;
				GameMenu.showing = false;
				// State 18 is the free-play state that the play command waits in.
				MainCanvas.setState(18);
			}
		} catch (Exception ex) {
			System.out.println("读档出错");
		}
	}
}
