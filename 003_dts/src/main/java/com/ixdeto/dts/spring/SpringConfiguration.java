/*
 * Registers the beans the service starts with: two property processors, a DTSStarter, and a
 * Swagger 2 Docket that publishes REST API documentation.
 */
package com.ixdeto.dts.spring;

import com.ixdeto.dts.util.DTSStarter;
import com.ixdeto.kit.prop.PropAnnotationProcessor;
import com.ixdeto.kit.prop.springboot.PropConstantsProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
public class SpringConfiguration {
	
	/**
	 * 生成 PropConstants 对象.
	 */
	@Bean
	public PropConstantsProcessor propConstants(){
		return new PropConstantsProcessor();
	}
	
	/**
	 * 生成 PropAnnotationProcessor 对象.
	 */
	@Bean
	public PropAnnotationProcessor propAnnotationProcessor(){
		return new PropAnnotationProcessor();
	}
	
	/**
	 * Registers one DTSStarter instance as a singleton bean in the context.
	 */
	@Bean
	public DTSStarter starter(){
		return new DTSStarter();
	}
	
	@Bean
	public Docket createRestApi() {
		// The Docket lists only request handlers under the given controller package, on any path,
		// and shows the title, description, contact and version as API info.
		return new Docket(DocumentationType.SWAGGER_2)
				.apiInfo(new ApiInfoBuilder()
						.title("beast-dts RESTful APIs")
						.description("数据通道服务接口")
						.contact("王明, 李华")
						.version("1.0")
						.build())
				.select()
				.apis(RequestHandlerSelectors.basePackage("com.ixdeto.dts.api.constroller"))
				.paths(PathSelectors.any())
				.build();
	}
	

}
