/*
 * Runtime-retained class annotation carrying one int, readable from a view class by reflection.
 */
package com.obreto.buy.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to denote a view's layout.
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Layout {
    int value();
}
