// Stand-in for ActiveAndroid's com.activeandroid.query.Select, written for the
// PowerPlate project (not the vendor's code), with only the members the app
// calls: new Select().from(Bean.class).execute() loads all rows of the table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, false);
    }
}
