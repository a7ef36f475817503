package com.ixdeto.dts.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example application: the SDK starter registers OrdersHandler and feeds it the records that the
 * server distributes for the table "orders" of the app "sdk-example".
 */
@SpringBootApplication
public class SdkExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(SdkExampleApplication.class, args);
    }
}
