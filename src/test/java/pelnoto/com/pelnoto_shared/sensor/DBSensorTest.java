/*
 * Exercises DBSensor's user base on the sensor. Each test first calls create, delete and create on
 * base 0, so it starts empty whatever earlier tests stored. The `add` helper enrols users with two
 * templates each, checks that addUser returns 0, and sets the sensor id equal to the user id. The
 * tests then cover listing, lookup by index and by id, deletion and the count. They also check
 * that asking for base 1 throws and that a long surname is refused.
 */
package pelnoto.com.pelnoto_shared.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.morpho.morphosmart.sdk.MorphoUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelnoto.com.pelnoto_shared.database.DatabaseItem;
import pelnoto.com.pelnoto_shared.database.FPUser;
import pelnoto.com.pelnoto_shared.database.FingerPrintTemplate;
import pelnoto.com.pelnoto_shared.exceptions.MorphoDatabaseException;
import pelnoto.com.pelnoto_shared.exceptions.NameSizeException;

@RunWith(RobolectricTestRunner.class)
public class DBSensorTest {
    @Test
    public void createsAddsListsFindsAndDeletesUsers() throws Exception {
        DBSensor db = DBSensor.newInstance();
        db.createDatabase(0);
        db.deleteDatabase();
        // createDatabase returns 0 when the base is made.
        assertEquals(0, db.createDatabase(0));
        add(db, 0, "Ada", "Lovelace");
        add(db, 1, "Alan", "Turing");

        List<DatabaseItem> items = db.loadDatabaseUsers();
        // Users come back in the order they were added, with their ids as strings.
        assertEquals("0 Ada Lovelace", items.get(0).getId() + " " + items.get(0).getFirstName() + " " + items.get(0).getLastName());
        assertEquals("1", items.get(1).getId());
        assertTrue(db.userExistsOnDb(1L));
        assertFalse(db.userExistsOnDb(2L));
        // Index 1 is the second user added; index 2 is past the end, so the result is null.
        assertEquals("Id: 1 Alan Turing", db.getUserByMulIndex(1).toString());
        assertNull(db.getUserByMulIndex(2));

        assertTrue(db.deleteUser(0L));
        assertFalse(db.userExistsOnDb(0L));
        // The user is already gone, so a second delete of the same id gives false.
        assertFalse(db.deleteUser(0L));
        // With only user 1 left, the count is 1.
        assertEquals(Long.valueOf(1), db.getSensorFPCount());
        // The base itself stays; only its users are removed, and the listing comes back empty.
        db.deleteAllUserFromSensorDB();
        assertTrue(db.loadDatabaseUsers().isEmpty());
    }

    @Test
    public void listsAndFindsUsersByTheirOwnIds() throws Exception {
        DBSensor db = DBSensor.newInstance();
        db.createDatabase(0);
        db.deleteDatabase();
        db.createDatabase(0);
        add(db, 12, "Ada", "Lovelace");
        add(db, 30, "Alan", "Turing");

        // Ids 12 and 30 differ from the list positions, so this shows the stored ids are used.
        assertEquals("[Id: 12 Ada Lovelace, Id: 30 Alan Turing]", db.getUserData().toString());
        MorphoUser found = db.getUserByMorphoId("30");
        // Fields 0, 1 and 2 hold the id, the first name and the surname.
        assertEquals("30 Alan Turing", found.getField(0) + " " + found.getField(1) + " " + found.getField(2));
        // An unknown id still gives a MorphoUser, but with no id in field 0.
        assertNull(db.getUserByMorphoId("31").getField(0));
    }

    /** The sensor holds one base, 0: asking for base 1 beside it fails and does not pass for done. */
    @Test
    public void createDatabaseLooksForTheBaseAsked() throws Exception {
        DBSensor db = DBSensor.newInstance();
        db.createDatabase(0);
        // Only base 0 exists on the sensor, so asking for base 1 throws MorphoDatabaseException.
        assertThrows(MorphoDatabaseException.class, () -> db.createDatabase(1));
    }

    @Test(expected = NameSizeException.class)
    public void tooLongNameIsRefused() throws Exception {
        // The three-argument constructor accepts "Hopper"; the 18-character surname set afterwards
        // throws.
        new FPUser(3, "Grace", "Hopper").setSurname("Wolfeschlegelstein");
    }

    private static void add(DBSensor db, int id, String firstName, String lastName) throws Exception {
        // The template bytes differ by finger and by user: {1, id} for finger 0 and {2, id} for
        // finger 1.
        FPUser user = new FPUser(id, firstName, lastName, new ArrayList<>(Arrays.asList(
                new FingerPrintTemplate(0, new byte[] {1, (byte) id}, 1), new FingerPrintTemplate(1, new byte[] {2, (byte) id}, 1))));
        // The sensor id equals the user id, so the lookups by id above find the user.
        user.setSensorID(id);
        assertEquals(0, db.addUser(user, true));
    }
}
