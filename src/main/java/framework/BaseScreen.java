package framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.StoreRecord;

/** A named screen run by the ScreenManager; also the record store helpers the screens share. */
public abstract class BaseScreen {
	/** The manager showing this screen. */
	protected final ScreenManager screenManager;
	/** Whether the application is paused. */
	protected boolean paused;

	/** Registers the screen in the manager under the given name. */
	public BaseScreen(String name, ScreenManager screenManager) {
		this.screenManager = screenManager;
		// Constructing a screen is enough to make it reachable through the manager; the caller
		// need not keep it.
		screenManager.screens.put(name, this);
	}

	/** Called when the screen is shown, with the parameter given to show. */
	public boolean prepareScreen(Object param) {
		return true;
	}

	/** Called when another screen is shown. */
	public void release() {
	}

	public void onKeyPressed(int keyCode) {
	}

	public void onKeyUp(int keyCode) {
	}

	/** Called once per frame before onTick. */
	public void handleInput() {
	}

	/** Called once per frame with the real time elapsed in ms. */
	public void onTick(int ms) {
	}

	public abstract void paint(Graphics g);

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Whether the record store exists. */
	public static boolean exists(String name) {
		try {
			// Opening without create throws RecordStoreNotFoundException, a RecordStoreException,
			// for a missing store.
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/** Number of records in the store. */
	public static int size(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// A missing store is an error here, unlike in readList.
			int n = store.getNumRecords();
			store.closeRecordStore();
			return n;
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static void create(String name) {
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Deletes every record of the store; the store itself stays. */
	public static void delete(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// The enumeration is not kept updated, so deleting records does not disturb the walk.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}
			records.destroy();
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Writes the store's one record, creating the store or the record when missing. */
	public static void saveRecord(String name, StoreRecord record) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = record.toBytes();
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			try {
				// Only the first record the enumeration yields is overwritten. With no comparator
				// the order is undefined, so the store is meant to hold one record.
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				// Closed in finally, so a failed write still releases the store.
				records.destroy();
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Appends a record to the store. */
	public static void addRecord(String name, StoreRecord record) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = record.toBytes();
			try {
				store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Reads every record of the store as a new instance of c, given its record id by setRecordId. */
	public static Vector readList(String name, Class c) {
		Vector list = new Vector();
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				// c needs a public no-argument constructor; a failure there becomes a
				// RuntimeException.
				StoreRecord record = (StoreRecord) c.newInstance();
				record.wrap(store.getRecord(id));
				record.setRecordId(id);
				list.addElement(record);
			}
			records.destroy();
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return list;
	}
}
