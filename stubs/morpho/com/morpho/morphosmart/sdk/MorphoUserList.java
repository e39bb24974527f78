// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The users read from the sensor's database.
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class MorphoUserList {
    private final List<MorphoUser> users = new ArrayList<>();

    public int getNbUser() {
        return users.size();
    }

    public MorphoUser getUser(int index) {
        return users.get(index);
    }

    void add(MorphoUser user) {
        users.add(user);
    }
}
