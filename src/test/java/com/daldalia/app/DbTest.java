/*
 * Robolectric tests of Db's stock rules, using the db and part helpers inherited from Screens.
 * Stock is floored at zero, a multi-part assignment is checked as a whole before any change, and
 * an old version-1 file gains a maximum on open.
 */
package com.daldalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DbTest extends Screens {
  @Test public void stockNeverGoesBelowZero() {
    Item nut = part("Wire nut", "WN-1", 3, 1);
    // 3 - 5 would be -2, and the stored quantity stops at 0.
    db.adjust(nut.id, -5);
    assertEquals(0, db.item(nut.id).quantity);
  }

  @Test public void assignPartsWritesAllOrNothing() {
    Item nut = part("Wire nut", "WN-1", 3, 1), fuse = part("Fuse", "F-1", 1, 0);
    long job = db.addJob("Ann Lee", "J-1", "", "", "");
    Map<Long, Integer> amounts = new LinkedHashMap<>();
    assertEquals("Select at least one part.", db.assignParts(job, amounts));
    amounts.put(nut.id, 2);
    amounts.put(fuse.id, 2);
    // Fuse has 1 but 2 are asked, so the whole request fails and neither part nor the job changes.
    assertEquals("Not enough stock available.", db.assignParts(job, amounts));
    assertEquals(3, db.item(nut.id).quantity);
    assertEquals(0, db.lines(job).size());
    amounts.put(fuse.id, 1);
    assertNull(db.assignParts(job, amounts));
    // After the successful call the nut has 3 - 2 = 1 and the fuse 1 - 1 = 0, with one job line
    // for each part.
    assertEquals("1 0 2", db.item(nut.id).quantity + " " + db.item(fuse.id).quantity + " " + db.lines(job).size());
  }

  @Test public void versionOneDatabaseGainsMaximumOnOpen() {
    // The helper's connection is closed so the file can be replaced by a hand-built version-1
    // database.
    db.close();
    RuntimeEnvironment.getApplication().deleteDatabase("vanentory-lite.db");
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("vanentory-lite.db"), null);
    old.execSQL("CREATE TABLE items(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,sku TEXT,barcode TEXT,category TEXT,location TEXT,quantity INTEGER,minimum INTEGER,photo TEXT)");
    old.execSQL("INSERT INTO items(name,sku,quantity,minimum,photo) VALUES('Wire nut','WN-1',4,5,''),('Fuse','F-1',2,-3,'')");
    old.setVersion(1);
    old.close();
    Db upgraded = new Db(RuntimeEnvironment.getApplication());
    // Expects parts listed by name, with maximum 6 for minimum 5 and 1 for minimum -3.
    assertEquals("Fuse 1, Wire nut 6", upgraded.items("").get(0).name + " " + upgraded.items("").get(0).maximum + ", " + upgraded.items("").get(1).name + " " + upgraded.items("").get(1).maximum);
  }
}
