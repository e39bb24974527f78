/*
 * Wraps the fingerprint sensor's user database. A single lazily created DBSensor holds a static
 * MorphoDatabase handle, loaded with database 0 from the parent's shared morphoDevice, and nearly
 * every method reads or writes users through that handle. Users are stored with a numeric ID in
 * field 0, the first name in field 1 and the surname in field 2, plus two fingerprint templates;
 * numeric IDs are turned into decimal strings for the SDK. Most write methods turn a nonzero SDK
 * code into an exception carrying ErrorCodes text, while the lookup helpers return false, null or
 * an empty object instead. databaseExists and deleteDatabase repoint the shared handle, so later
 * calls act on whichever database it last loaded.
 */
package pelnoto.com.pelnoto_shared.sensor;

import static com.morpho.morphosmart.sdk.ErrorCodes.MORPHOERR_BASE_NOT_FOUND;

import android.util.Log;

import com.morpho.morphosmart.sdk.CustomInteger;
import com.morpho.morphosmart.sdk.CustomLong;
import com.morpho.morphosmart.sdk.FieldAttribute;
import com.morpho.morphosmart.sdk.MorphoDatabase;
import com.morpho.morphosmart.sdk.MorphoField;
import com.morpho.morphosmart.sdk.MorphoTypeDeletion;
import com.morpho.morphosmart.sdk.MorphoUser;
import com.morpho.morphosmart.sdk.MorphoUserList;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateType;

import pelnoto.com.pelnoto_shared.database.DatabaseItem;
import pelnoto.com.pelnoto_shared.database.FPUser;
import pelnoto.com.pelnoto_shared.error_codes.ErrorCodes;
import pelnoto.com.pelnoto_shared.exceptions.AddUserException;
import pelnoto.com.pelnoto_shared.exceptions.GetUserException;
import pelnoto.com.pelnoto_shared.exceptions.MorphoDatabaseException;
import pelnoto.com.pelnoto_shared.info.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

public class DBSensor extends MorphoTabletFPSensorDevice
{
    /**
     * Used both as the record count passed to dbCreate and as the fallback value in
     * getMaxDbCapacity.
     */
    private static final int DEFAULT_DB_SIZE = 5000;

    private static DBSensor mInstance = null;
    /**
     * Shared static handle: the constructor, databaseExists and deleteDatabase all reload it, and
     * every user read or write goes through whichever database it holds at that moment.
     */
    final static MorphoDatabase morphoDatabase = new MorphoDatabase();

    /**
     * Size limit given to the sensor for each name field when a database is created.
     */
    private static final Integer MAX_NAME_SIZE = 14;

    /**
     * Private, so the instance comes only from newInstance; the getDatabase return code is not
     * used, so construction goes ahead even if database 0 cannot be loaded.
     */
    private DBSensor() {

        // Load database 0 into the shared database handle
        MorphoTabletFPSensorDevice.morphoDevice.getDatabase(0, morphoDatabase);

    }

    public static DBSensor newInstance() {
        // The instance is created on the first call and reused afterwards, so the shared handle is
        // loaded only on that first call.
        if(mInstance == null) {
            mInstance = new DBSensor();
        }
        return mInstance;
    }

    private boolean databaseExists(int databaseID) throws MorphoDatabaseException {
        // A successful call leaves the shared handle pointing at databaseID rather than database
        // 0.
        int mr = MorphoTabletFPSensorDevice.morphoDevice.getDatabase(databaseID, morphoDatabase);
        Log.d("DBSensor", "value of mr = " + mr);

        // -13: database does not exist
        if (mr == MORPHOERR_BASE_NOT_FOUND) {
            return false;
        }

        if (mr == 0) {
            return true;
        }

        // Any code other than 0 or base-not-found is reported as an exception rather than as a
        // false result.
        throw new MorphoDatabaseException("Error checking if database exists - " + ErrorCodes.getError(mr, -1));
    }

    public int createDatabase(int databaseID) throws MorphoDatabaseException {
        // This local handle shadows the static one, so creating a database never changes the
        // handle the other methods use.
        MorphoDatabase morphoDatabase = new MorphoDatabase();

        // If database databaseID exists, nothing is created and 0 is returned.
        int mr = MorphoTabletFPSensorDevice.morphoDevice.getDatabase(databaseID, morphoDatabase);
        Log.i("MORPHO_USB", "morphoDevice.getDatabase = " + mr);

        // There are three outcomes: 0 means the database already exists and 0 is returned;
        // base-not-found leads to creation; any other code skips creation and is thrown below.
        if ((mr != 0) ) {
            // -13: database does not exist, so create it
            if (mr == MORPHOERR_BASE_NOT_FOUND) {
                CustomInteger iFieldID = new CustomInteger();

                // Add first name field
                MorphoField morphoField = new MorphoField();
                // The name fields are defined first name first, then surname, matching the order
                // addUser and getUser use as field indices 1 and 2.
                morphoField.setName(FPUser.FIRST_NAME_SENSOR_FIELD_NAME);  // Set the field name
                morphoField.setMaxSize(MAX_NAME_SIZE);        // Set the maximal field size
                morphoField.setFieldAttribute(FieldAttribute.MORPHO_PUBLIC_FIELD);
                morphoDatabase.putField(morphoField, iFieldID);

                // Add last name field
                iFieldID = new CustomInteger();
                morphoField = new MorphoField();
                morphoField.setName(FPUser.LAST_NAME_SENSOR_FIELD_NAME);  // Set the field name
                morphoField.setMaxSize(MAX_NAME_SIZE);        // Set the maximal field size
                morphoField.setFieldAttribute(FieldAttribute.MORPHO_PUBLIC_FIELD);
                morphoDatabase.putField(morphoField, iFieldID);

                // Creates room for 5000 users with FPUser.MAX_NO_OF_TEMPLATES templates each, of
                // type MORPHO_PK_COMP; its result replaces mr, so the check below tests the
                // creation itself.
                mr =  morphoDatabase.dbCreate(DEFAULT_DB_SIZE, FPUser.MAX_NO_OF_TEMPLATES, TemplateType.MORPHO_PK_COMP, databaseID, false);
            }


            // Database creation went well?
            if (mr != 0)
            {
                throw new MorphoDatabaseException("createDatabase: Error creating database - " + mr + " - " + ErrorCodes.getError(mr, -1));
            }
        }


        return mr;
    }

    public void deleteDatabase() throws MorphoDatabaseException {
        // Acts on whatever database the shared handle currently holds.
        int errorCode = morphoDatabase.dbDelete(MorphoTypeDeletion.MORPHO_DESTROY_BASE);
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new MorphoDatabaseException("Error deleting database: " + errString);
        }


        // Reload database 0 into the shared database handle
        MorphoTabletFPSensorDevice.morphoDevice.getDatabase(0, morphoDatabase);

    }

    public int deleteAllUserFromSensorDB() throws MorphoDatabaseException {

        // Uses MORPHO_ERASE_BASE where deleteDatabase uses MORPHO_DESTROY_BASE, and unlike
        // deleteDatabase it leaves the shared handle as it was; the method returns only when
        // errorCode is 0.
        int errorCode = morphoDatabase.dbDelete(MorphoTypeDeletion.MORPHO_ERASE_BASE);

        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new MorphoDatabaseException("dbDelete error deleting morpho database: " + errString);
        }

        return errorCode;
    }

    public Long getSensorFPCount() throws MorphoDatabaseException
    {
        CustomLong nbUsedRecord = new CustomLong();

        int errorCode = morphoDatabase.getNbUsedRecord(nbUsedRecord);
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new MorphoDatabaseException("Error getting number of database records: " + errString);
        }


        // Boxes the count the sensor reported; a failed read never gets here because it throws
        // above.
        return new Long(nbUsedRecord.getValueOf());           // Return count
    }

    // Adds user to sensor database
    public int addUser(FPUser fpUser, Boolean checkTemplates) throws AddUserException {

        // Try reading from user from sensor database
        MorphoUser morphoUser = new MorphoUser();
        // The sensor keys users by the decimal string of the sensor ID, so ID 42 becomes "42".
        String id = String.valueOf(fpUser.getSensorID());
        // The return code of this lookup is not used; the field, template and store steps below
        // run on morphoUser either way.
        morphoDatabase.getUser(id, morphoUser);

        // Skip the template check when storing to database
        if (!checkTemplates) {morphoUser.setNoCheckOnTemplateForDBStore(true);}

        // 'First name' and 'Surname' are field index 1 and 2, respectively

        int errorCode = morphoUser.putField(1, fpUser.getFirstName());
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new AddUserException("Error putting first name: " + errString);
        }

        errorCode = morphoUser.putField(2, fpUser.getLastName());
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new AddUserException("Error putting surname: " + errString);
        }

        // Only the first two templates of fpUser are stored, fp1 and then fp2.
        Template fp1 = fpUser.getFingerPrintTemplate(0).getMorphoTemplate();
        Template fp2 = fpUser.getFingerPrintTemplate(1).getMorphoTemplate();
        Integer f1 = new Integer(0);
        Integer f2 = new Integer(1);
        errorCode = morphoUser.putTemplate(fp1, f1);
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new AddUserException("Error putting template 2: " + errString);
        }
        errorCode = morphoUser.putTemplate(fp2, f2);
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new AddUserException("Error putting template 1: " + errString);
        }

        // Nothing is written to the sensor until dbStore, and an error in any earlier step throws
        // first, so this call never stores a partly filled user.
        errorCode = morphoUser.dbStore();
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new AddUserException("Error adding user: " + errString);
        }

        // Always 0 here, because every nonzero code has already thrown.
        return errorCode;
    }

    // Retrieves a dataset listing all users from morpho SDK database
    public List<FPUser> getUserData() throws GetUserException {
        List<FPUser> userList = new ArrayList<>();

        CustomLong nbUsedRecordMSO = new CustomLong();
        // The count is read only to fail early with GetUserException if the database cannot be
        // queried.
        int errorCode = morphoDatabase.getNbUsedRecord(nbUsedRecordMSO);

        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new GetUserException("Error getting number of records from the database: " + errString);
        }

        // Each user is read by the ID that the sensor lists for it.
        for (DatabaseItem item : loadDatabaseUsers()) {
            // Each listed user is read again with getUser; a single failed lookup aborts the whole
            // call, and no partial list is returned.
            userList.add(getUser(new Integer(item.getId())));
        }

        return userList;
    }

    /*
     *  Reads the public fields of all users in the sensor database
     */
    public List<DatabaseItem> loadDatabaseUsers() {
        // Ensure that our stored counter is in sync with the sensor count
        refreshNbrOfUsedRecord();

        final List<DatabaseItem> userList = new ArrayList<>();

            // Get an instance of the MSO SDK User List
            MorphoUserList morphoUserList;
            // Read fields 0, 1 and 2 of every user
            final int[] linkedFields = {0, 1, 2};
            morphoUserList = new MorphoUserList();
            // Reads fields 0 to 2 of every user in one call; a nonzero code is not thrown and
            // leaves the returned list empty, as an empty database does.
            final int returnCode = morphoDatabase.readPublicFields(linkedFields, morphoUserList);
            if (returnCode == 0) {
                final int nbUser = morphoUserList.getNbUser();
                for (int loop = 0; loop < nbUser; loop++) {
                    final MorphoUser user = morphoUserList.getUser(loop);
                    // Field 0 holds the user ID and fields 1 and 2 the first name and surname, so
                    // three users yield three items in the order of morphoUserList.
                    userList.add(new DatabaseItem(user.getField(0), user.getField(1), user.getField(2)));
                }
            }
        return userList;
    }
	
	// Keeps the used-record count in ProcessInfo in sync with the sensor
    public void refreshNbrOfUsedRecord() {
        CustomLong nbUsedRecordMSO = new CustomLong();

        // The return code is not used; whatever value nbUsedRecordMSO holds after the call is what
        // gets stored in ProcessInfo.
        morphoDatabase.getNbUsedRecord(nbUsedRecordMSO);
        Long nbUsedRecord = new Long(nbUsedRecordMSO.getValueOf());

        // Save the information
        ProcessInfo.getInstance().setCurrentNumberOfUsedRecordValue(nbUsedRecord);
    }

    public MorphoUserList getMorphoUserList() throws MorphoDatabaseException {
        final int[] linkedFields = {
                // Specify the fields you want to read.
                0,
                1,
                2
        };
        MorphoUserList morphoUserList = new MorphoUserList();
        // Same read as in loadDatabaseUsers, but a nonzero code throws here instead of giving an
        // empty result.
        final int returnCode = morphoDatabase.readPublicFields(linkedFields, morphoUserList);

        if (returnCode != 0) {
            throw new MorphoDatabaseException(ErrorCodes.getError(returnCode, -1));
        }

        return morphoUserList;
    }

    // If it can't find the user it will return null
    public FPUser getUserByMulIndex(int index) {
        FPUser resultUser = null;

        final int[] linkedFields = {
                // Specify the fields you want to read.
                0,
                1,
                2
        };
        MorphoUserList morphoUserList = new MorphoUserList();
        final int returnCode = morphoDatabase.readPublicFields(linkedFields, morphoUserList);

        // index is a position in the sensor's list, not a user ID: with 3 users, index 2 returns
        // the third user and index 3 returns null.
        if (returnCode == 0 && index < morphoUserList.getNbUser()) {
            final MorphoUser user = morphoUserList.getUser(index);
            // Field 0 must be numeric; otherwise new Integer throws NumberFormatException, which
            // propagates out of this method.
            int sensorID = new Integer(user.getField(0));

            resultUser = new FPUser (sensorID,
                                    user.getField(1),
                                    user.getField(2));
        }

        return resultUser;

    }

    private FPUser getUser(int userID) throws GetUserException {
        MorphoUser user = new MorphoUser();
        // For example, userID 3 looks up user "3".
        int errorCode =  morphoDatabase.getUser(String.valueOf(userID), user);
        if (errorCode != 0) {
            String errString = ErrorCodes.getError(errorCode, -1) + " (" + errorCode + ")";
            throw new GetUserException("Error getting user: " + errString);
        }

        FPUser fpUser;
        try {
            fpUser = new FPUser(userID, user.getField(1), user.getField(2));
        } catch (Exception e) {

            // Any exception from the FPUser constructor becomes a GetUserException; errorCode is
            // always 0 at this point, so the message ends in "(0)".
            throw new GetUserException("Error setting user name data: " + e.getMessage() + " (" + errorCode + ")");
        }

        return fpUser;
    }

    private int getMaxDbCapacity() {
        CustomInteger maxUser = new CustomInteger();
        CustomInteger maxTemplate = new CustomInteger();

        // The return code is not used; a maxUser of 0 or less falls back to DEFAULT_DB_SIZE, which
        // gives 5000.
        morphoDatabase.getMaxUser(maxUser, maxTemplate);

        Integer max = new Integer(maxUser.getValueOf());

        if(max <= 0) {
            max = DEFAULT_DB_SIZE;
        }

        return max;
    }

    public String getSensorDetails() {
        CustomLong nbTotalRecord = new CustomLong();
        CustomLong nbUsedRecord = new CustomLong();
        CustomLong nbFreeRecord = new CustomLong();
        CustomInteger maxUser = new CustomInteger();
        CustomInteger maxTemplate = new CustomInteger();

        morphoDatabase.getMaxUser(maxUser, maxTemplate);
        morphoDatabase.getNbTotalRecord(nbTotalRecord);
        morphoDatabase.getNbUsedRecord(nbUsedRecord);
        morphoDatabase.getNbFreeRecord(nbFreeRecord);

        // The Max Users figure is the total record count, not maxUser; with 5000 total and 12 used
        // records the text reads "Sensor: Max Users: 5000 Current Users: 12".
        Long maxRecord = new Long(nbTotalRecord.getValueOf());
        Long usedRecord = new Long(nbUsedRecord.getValueOf());

        return "Sensor: Max Users: " + maxRecord + " Current Users: " + usedRecord;
    }

    public MorphoDatabase getMorphoDatabase() {
        // Hands out the shared static handle, so a caller that reloads or deletes through it
        // changes what every method here uses.
        return morphoDatabase;
    }

    public boolean deleteUser(Long userID) {
        boolean result = false;

        MorphoUser user = new MorphoUser();
        // Returns true once the user is found and user.dbDelete succeeds.
        if (morphoDatabase.getUser(String.valueOf(userID), user) == 0) {
            result = user.dbDelete() == 0;
        }

        return result;
    }

    public boolean userExistsOnDb(Long login) {
        boolean ret = false;

        MorphoUser user = new MorphoUser();
        // Any nonzero lookup code, not only user-not-found, is reported as false; a null login is
        // looked up as the string "null".
        if (morphoDatabase.getUser(String.valueOf(login),
                user) == 0) {
            ret = true;
        }

        return ret;
    }

    // Returns an empty MorphoUser when the id is not in the database
    public MorphoUser getUserByMorphoId(String morphoID) {

        MorphoUser morphoUser = new MorphoUser();
        // On any nonzero code a new empty MorphoUser replaces the looked-up one, so the result is
        // never null.
        if (morphoDatabase.getUser(morphoID, morphoUser) != 0) {
            morphoUser = new MorphoUser();
        }

        return (morphoUser);
    }


}
