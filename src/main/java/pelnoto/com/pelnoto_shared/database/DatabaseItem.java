package pelnoto.com.pelnoto_shared.database;

import androidx.annotation.NonNull;

public class DatabaseItem implements Comparable<DatabaseItem> {
    private final String first_name;

    public String getFirstName() {
        return first_name;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return last_name;
    }

    private final String id;
    private final String last_name;
    private boolean isSelected;

    /**
     * New items always start unselected. The setter is private, so selection cannot change from
     * outside.
     */
    public DatabaseItem(String id, String first_name, String last_name) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        setSelected(false);
    }

    @Override
    public int compareTo(@NonNull DatabaseItem o) {
        // Orders by id, ignoring case. A null id on this item throws IllegalArgumentException, and
        // a null id on the other item throws NullPointerException.
        if (this.id != null)
            return this.id.toLowerCase().compareTo(o.getId().toLowerCase()); // compareTo should return < 0 if this is supposed to be less than other, > 0 if this is supposed to be greater than   return 0 if they are supposed to be equal
        else
            throw new IllegalArgumentException();
    }

    public boolean isSelected() {
        return isSelected;
    }

    private void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Separate from compareTo and not used by sorting. It always returns 0.
     */
    public int CompareTo(Object o) {
        return 0;
    }
}
