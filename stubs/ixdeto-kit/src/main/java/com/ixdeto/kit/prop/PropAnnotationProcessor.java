// Stand-in for the maker's com.ixdeto.kit.prop.PropAnnotationProcessor (ixdeto kit library).
package com.ixdeto.kit.prop;

import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import java.lang.reflect.Modifier;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

/**
 * Sets every {@link DynamicPropValue} field of each bean (its class and superclasses) from the
 * Spring Environment, converted to the field's type, before the bean's init callbacks. Being a
 * BeanPostProcessor, it is created and registered before the ordinary singletons; it runs first
 * among the post-processors, so the fields are set before @PostConstruct methods and
 * afterPropertiesSet. A key missing from the Environment leaves the field as it is.
 */
public class PropAnnotationProcessor implements BeanPostProcessor, EnvironmentAware, PriorityOrdered {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        ReflectionUtils.doWithFields(bean.getClass(), field -> {
            DynamicPropValue prop = field.getAnnotation(DynamicPropValue.class);
            if (prop == null || Modifier.isStatic(field.getModifiers())) {
                return;
            }
            Object value = environment.getProperty(prop.value(), field.getType());
            if (value != null) {
                ReflectionUtils.makeAccessible(field);
                ReflectionUtils.setField(field, bean, value);
            }
        });
        return bean;
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
