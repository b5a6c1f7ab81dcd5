// Stand-in for ActiveAndroid's com.activeandroid.Model, written for the
// PowerPlate project (not the vendor's code), with only the members the app
// calls. A subclass annotated @Table is one row of its table; its @Column
// fields are the columns, plus the autoincrement "Id" column.
package com.activeandroid;

public abstract class Model {

    /** Row id ("Id" column); null until saved or loaded. */
    Long id;

    /** Inserts this row, or updates it if it was saved or loaded before; returns its Id. */
    public Long save() {
        return Tables.save(this);
    }
}
