/*
 * Boots the Spring application with auto-configuration and component scanning from this package,
 * and enables springfox Swagger 2 for the API description.
 */
package com.renvavia.SpringMVCTemplate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableSwagger2
public class SpringMvcTemplateApplication {

    public static void main(String[] args) {
        SpringApplication.run(SpringMvcTemplateApplication.class, args);
    }
}
