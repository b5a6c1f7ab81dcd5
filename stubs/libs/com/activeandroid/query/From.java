// Stand-in for ActiveAndroid's com.activeandroid.query.From, written for the
// PowerPlate project (not the vendor's code), with only the member the app
// calls: execute() of a Select (all rows, in Id order) or of a Delete (all
// rows deleted; returns an empty list).
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Tables;

import java.util.ArrayList;
import java.util.List;

public class From<T extends Model> {

    private final Class<T> table;
    private final boolean delete;

    From(Class<T> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public List<T> execute() {
        if (delete) {
            Tables.deleteAll(table);
            // ActiveAndroid returns null for a Delete.
            return new ArrayList<>();
        }
        return Tables.selectAll(table);
    }
}
