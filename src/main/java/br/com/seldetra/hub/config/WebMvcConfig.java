/*
 * Registers an OperationInterceptor with Spring MVC. Because no path patterns are given, it
 * applies to every handler mapping.
 */
package br.com.seldetra.hub.config;

import br.com.seldetra.hub.util.OperationInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {
        
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new OperationInterceptor());
    }

}
