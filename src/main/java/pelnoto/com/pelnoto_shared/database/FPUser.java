/*
 * Holds one fingerprint user: a fixed numeric ID, first and last names, an optional GUID string, a
 * sensor ID, and a list of at most two fingerprint templates. Names are stored as given but read
 * back cut to 13 characters, and ordering compares first names and then surnames, ignoring case,
 * on those cut values. Template limits are enforced when templates are added, or when the whole
 * list is replaced, through this class.
 */
package pelnoto.com.pelnoto_shared.database;

import androidx.annotation.NonNull;

import com.morpho.morphosmart.sdk.TemplateType;

import pelnoto.com.pelnoto_shared.exceptions.NameSizeException;
import pelnoto.com.pelnoto_shared.exceptions.TemplateExistsException;
import pelnoto.com.pelnoto_shared.exceptions.TemplateIndexException;

import java.util.ArrayList;

public class FPUser implements Comparable<FPUser> {

    private String firstName;
    private String lastName;

    private final int userID;

    public String userGuid;

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public static final Integer MAX_NO_OF_TEMPLATES = 2;
    /**
     * The required template count equals the maximum, two.
     */
    public static final Integer CORRECT_NO_OF_TEMPLATES = MAX_NO_OF_TEMPLATES;

    public static final TemplateType TEMPLATE_TYPE = TemplateType.MORPHO_PK_COMP;
    private static final Integer MAX_NAME_SIZE = 13;

    /**
     * setFingerPrintTemplates replaces this with the caller's own list, so later changes the
     * caller makes to that list show through here.
     */
    private ArrayList<FingerPrintTemplate> fingerPrintTemplates = new ArrayList();
    public static final String FIRST_NAME_SENSOR_FIELD_NAME = "First";
    public static final String LAST_NAME_SENSOR_FIELD_NAME = "Last";

    /**
     * Stays 0 until setSensorID is called.
     */
    private long sensorID = 0L;

    /**
     * Names must be non-null before any getter, toString or compareTo runs, since those call
     * length().
     */
    public FPUser(int userID, String firstName, String lastName) {
        this.userID = userID;
        setFirstName(firstName);
        setLastName(lastName);
    }

    public FPUser(int userID, String firstName, String lastName, ArrayList<FingerPrintTemplate> fingerPrintTemplates) throws TemplateIndexException {
        this.userID = userID;
        setFirstName(firstName);
        setLastName(lastName);
        setFingerPrintTemplates(fingerPrintTemplates);
    }

    private void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        // Names are truncated to MAX_NAME_SIZE characters
        if (firstName.length() > MAX_NAME_SIZE) {
            // For example, "Christopherson" (14 characters) reads back as "Christopherso".
            return firstName.substring(0, MAX_NAME_SIZE);
        }

        return firstName;
    }

    private void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        if (lastName.length() > MAX_NAME_SIZE) {
            return lastName.substring(0, MAX_NAME_SIZE);
        }
        return lastName;
    }

    private String getSurname() {
        return getLastName();
    }

    public void setSurname(String surname) throws NameSizeException {
        // Accepts at most 13 characters. The constructor stores names of any length, and the
        // getters cut them to 13.
        if (surname.length() > MAX_NAME_SIZE) {
            throw new NameSizeException("Name is too long");
        }
        setLastName(surname);
    }

    public int getUserID() {
        return userID;
    }


    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<FingerPrintTemplate> getFingerPrintTemplates() {
        return fingerPrintTemplates;
    }

    /**
     * Rejects null and any list longer than two; otherwise it stores the given list itself.
     */
    public void setFingerPrintTemplates(ArrayList<FingerPrintTemplate> fingerPrintTemplates) throws TemplateIndexException {
        if (fingerPrintTemplates == null) {
            throw new TemplateIndexException("Attempt to add null finger print template array to user");
        } else if (fingerPrintTemplates.size() > MAX_NO_OF_TEMPLATES) {
            throw new TemplateIndexException("Too many fingerprints in FPUser.setFingerPrintTemplates");
        } else {
            this.fingerPrintTemplates = fingerPrintTemplates;
        }
    }

    /**
     * The duplicate-position check runs first, so with two templates already present a repeated
     * position throws TemplateExistsException, not TemplateIndexException.
     */
    public void addFingerPrintTemplate(FingerPrintTemplate fpt) throws TemplateExistsException, TemplateIndexException {
        if (fingerPrintTemplateForFingerPositionExists(fpt.getFinger_position())) {
            throw new TemplateExistsException("Template already exists at specified finger position");
        } else if (fingerPrintTemplates.size() >= MAX_NO_OF_TEMPLATES) {
            throw new TemplateIndexException("attempt to add too many templates to user");
        } else {
            fingerPrintTemplates.add(fpt);
        }
    }

    public int getNoOfFingerPrintTemplates() {
        return fingerPrintTemplates.size();
    }

    /**
     * Any out-of-range index, negative ones included, gives null instead of throwing.
     */
    public FingerPrintTemplate getFingerPrintTemplate(int index) {
        if (index >= fingerPrintTemplates.size() || index < 0) {
            return null;
        }
        return fingerPrintTemplates.get(index);
    }

    private boolean fingerPrintTemplateForFingerPositionExists(int fingerPosition) {
        for (FingerPrintTemplate fpt : fingerPrintTemplates) {
            if (fpt.getFinger_position() == fingerPosition) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Id: " + getUserID() + " " + getFirstName() + " " + getSurname();
    }

    @Override
    public int compareTo(@NonNull FPUser u) {
        if (getFirstName().compareToIgnoreCase(u.getFirstName()) == 0) {
            return (getSurname().compareToIgnoreCase(u.getSurname()));
        } else {
            return (getFirstName().compareToIgnoreCase(u.getFirstName()));
        }
    }

    public long getSensorID() {
        return sensorID;
    }

    public void setSensorID(long sensorID) {
        this.sensorID = sensorID;
    }

    /**
     * Separate from compareTo and not used by Comparable; it returns 0 for any argument.
     */
    public int CompareTo(Object o) {
        return 0;
    }
}
