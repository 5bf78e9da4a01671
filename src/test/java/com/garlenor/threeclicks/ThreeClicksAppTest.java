/*
 * Runs under Robolectric to check the application class at start-up. The first test checks that
 * its static DAO session can insert and load a note, and that it reports the app package name. The
 * second test stores a note and an `is_synced` flag, then lowers the database's stored schema
 * version by one. It then calls `onCreate` again and expects the flag to be false and the note to
 * be gone.
 */
package com.garlenor.threeclicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.garlenor.threeclicks.daogenerator.model.DaoMaster;
import com.garlenor.threeclicks.daogenerator.model.Note;
import com.garlenor.threeclicks.daogenerator.model.NoteDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App start: the Application from the manifest opens the database and shares its session.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeClicksAppTest {

    @Test
    public void sharesWorkingDaoSession() {
        NoteDao noteDao = ThreeClicksApp.getDaoSession().getNoteDao();
        noteDao.insert(new Note(7L, 2));

        // The note built as `(7L, 2)` loads back under key 7 with answer 2, so the session reads
        // and writes the same database.
        assertEquals(Integer.valueOf(2), noteDao.load(7L).getQuestion_answer());
        assertEquals("com.garlenor.threeclicks", ThreeClicksApp.getThreeClicksPackageName());
    }

    @Test
    public void schemaUpgradeClearsIsSyncedAndRecreatesTables() {
        ThreeClicksApp app = (ThreeClicksApp) RuntimeEnvironment.getApplication();
        // `commit` writes the flag at once, so it is already stored when `onCreate` runs below.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("is_synced", true).commit();
        ThreeClicksApp.getDaoSession().getNoteDao().insert(new Note(7L, 2));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("threeclicks-db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // With the stored version one below `SCHEMA_VERSION`, the next open sees an older schema
        // and takes the upgrade path.
        db.setVersion(DaoMaster.SCHEMA_VERSION - 1);
        db.close();

        // Robolectric already ran `onCreate` before the test, so this call opens the database a
        // second time against the lowered version.
        app.onCreate();

        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("is_synced", true));
        // Note 7 was stored before the upgrade, so a null load shows the tables were recreated
        // empty.
        assertNull(ThreeClicksApp.getDaoSession().getNoteDao().load(7L));
    }
}
