// Stand-in for the maker's com.ixdeto.common.utils.BeanUtil (ixdeto common library).
package com.ixdeto.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * Builds new beans from existing ones by copying the same-named properties (Spring's BeanUtils;
 * setters that return the bean, as on builders, count as setters too).
 */
public class BeanUtil {

    /**
     * A new instance of clazz (no-arg constructor) carrying source's same-named, type-compatible
     * properties; null when source is null.
     */
    public static <T> T buildFrom(Object source, Class<T> clazz) {
        if (source == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(clazz);
        BeanUtils.copyProperties(source, target);
        return target;
    }

    /**
     * buildFrom applied to each element, in order; an empty list when sources is null.
     */
    public static <T> List<T> buildListFrom(List<?> sources, Class<T> clazz) {
        List<T> targets = new ArrayList<>();
        if (sources == null) {
            return targets;
        }
        for (Object source : sources) {
            targets.add(buildFrom(source, clazz));
        }
        return targets;
    }
}
