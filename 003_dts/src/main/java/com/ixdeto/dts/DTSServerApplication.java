package com.ixdeto.dts;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Starts beast-dts-server. Scanning com.ixdeto.dts picks up SpringConfiguration, whose DTSStarter
 * runs the start steps, and the REST controllers that the Swagger docket serves at /v2/api-docs.
 */
@SpringBootApplication
@EnableSwagger2
public class DTSServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(DTSServerApplication.class, args);
	}
}
