// Stand-in for ActiveAndroid's com.activeandroid.annotation.Column, written
// for the PowerPlate project (not the vendor's code): marks a Model field that
// is stored, in the column of the given name.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
