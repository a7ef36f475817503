// Stand-in for the maker's com.ixdeto.kit.prop.annotation.DynamicPropValue (ixdeto kit library).
package com.ixdeto.kit.prop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that PropAnnotationProcessor fills from the property with the given key.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicPropValue {

    /**
     * The property key.
     */
    String value();
}
