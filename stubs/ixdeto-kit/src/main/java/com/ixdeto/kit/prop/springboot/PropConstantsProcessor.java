// Stand-in for the maker's com.ixdeto.kit.prop.springboot.PropConstantsProcessor (ixdeto kit library).
package com.ixdeto.kit.prop.springboot;

import com.ixdeto.kit.prop.PropConstants;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Makes the Spring Environment's properties readable through the static {@link PropConstants}.
 * Being a BeanFactoryPostProcessor, it is created, and hands the Environment over, before any
 * ordinary bean is created.
 */
public class PropConstantsProcessor implements BeanFactoryPostProcessor, EnvironmentAware {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        PropConstants.setPropertyResolver(environment);
    }
}
