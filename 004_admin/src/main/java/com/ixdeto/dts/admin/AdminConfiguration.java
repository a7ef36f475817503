/*
 * Registers three Spring beans for the admin application: a property-constants processor, one
 * shared RestTemplate for outbound HTTP calls, and a servlet filter registration that runs
 * WebFitler on every request path.
 */
package com.ixdeto.dts.admin;

import com.ixdeto.kit.prop.springboot.PropConstantsProcessor;
import com.ixdeto.dts.admin.filter.WebFitler;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AdminConfiguration {
	
    @Bean
    public PropConstantsProcessor propConstants() {
    	return new PropConstantsProcessor();
    }
    
    @Bean
    public RestTemplate restTemplate() {
    	return new RestTemplate();
    }
    
    @Bean
    public FilterRegistrationBean registFilter() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new WebFitler());
        registration.addUrlPatterns("/*");
        registration.setName("WebFilter");
        // Order 1 puts this filter early in the chain, since registered filters with lower order
        // values run first.
        registration.setOrder(1);
        return registration;
    }
}
