/*
 * Starts the Spring Boot application with scheduling enabled, so @Scheduled methods on the
 * application's beans run on their schedules.
 */
package com.rallavex.can;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class Application {
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
