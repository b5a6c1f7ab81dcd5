// Stand-in for ActiveAndroid's com.activeandroid.annotation.Table, written for
// the PowerPlate project (not the vendor's code): names the SQLite table that
// stores a Model subclass.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
