package framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Phone;
import app.a;

/** The record store statics of BaseScreen: one record class per store, each record a StoreRecord. */
public class BaseScreenTest {
	private static a entry(String name, int score) {
		// -1 is the id before the record is stored, and readList sets the real one.
		return new a(-1, name, score);
	}

	@Test
	public void storesKeepTheirRecords() throws Exception {
		Phone.start();
		// Stores live in memory, and no other test names "rules".
		assertFalse(BaseScreen.exists("rules"));
		assertEquals(0, BaseScreen.readList("rules", a.class).size());

		// saveRecord creates the store, then overwrites its one record
		BaseScreen.saveRecord("rules", entry("first", 1));
		BaseScreen.saveRecord("rules", entry("second", 2));
		assertTrue(BaseScreen.exists("rules"));
		assertEquals(1, BaseScreen.size("rules"));
		assertEquals("second", ((a) BaseScreen.readList("rules", a.class).elementAt(0)).name);

		// addRecord appends; readList gives each record its id
		BaseScreen.addRecord("rules", entry("third", 3));
		Vector list = BaseScreen.readList("rules", a.class);
		assertEquals(2, list.size());
		// 2 + 3. The sum checks both records without relying on their order.
		assertEquals(5, ((a) list.elementAt(0)).score + ((a) list.elementAt(1)).score);
		RecordStore store = RecordStore.openRecordStore("rules", false);
		for (int i = 0; i < 2; i++) {
			a e = (a) list.elementAt(i);
			// Each stored record holds exactly the bytes of toBytes, under the id readList gave
			// it.
			assertArrayEquals(e.name, e.toBytes(), store.getRecord(e.recordId));
		}
		store.closeRecordStore();

		// delete empties the store but keeps it; saveRecord then adds the record
		BaseScreen.delete("rules");
		assertTrue(BaseScreen.exists("rules"));
		assertEquals(0, BaseScreen.size("rules"));
		BaseScreen.saveRecord("rules", entry("fourth", 4));
		assertEquals(1, BaseScreen.size("rules"));
		assertEquals(4, ((a) BaseScreen.readList("rules", a.class).elementAt(0)).score);

		BaseScreen.create("created");
		assertTrue(BaseScreen.exists("created"));
		assertEquals(0, BaseScreen.size("created"));
	}
}
