// Stand-in for ActiveAndroid's com.activeandroid.query.Delete, written for the
// PowerPlate project (not the vendor's code), with only the members the app
// calls: new Delete().from(Bean.class).execute() deletes all rows of the table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, true);
    }
}
