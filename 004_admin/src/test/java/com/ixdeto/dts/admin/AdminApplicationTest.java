/*
 * Starts the admin app with beast-dts-server pointed at a JDK HttpServer on a free port,
 * registered both in simple discovery and in Ribbon's server list so both call paths reach it.
 * Each test puts canned server answers into ANSWERS under a "METHOD path" key, calls admin
 * endpoints through TestRestTemplate and checks how the admin reshapes or passes on those answers.
 * A request with no stored answer gets a 404 whose body is JSON null. The server starts while
 * properties are registered, before the context, and stops after all tests.
 */
package com.ixdeto.dts.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdeto.dts.enums.SubscriberConfigType;
import com.ixdeto.dts.vo.AliyunDTSInfo;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.DTSSearchResult;
import com.ixdeto.dts.vo.HostDTO;
import com.ixdeto.dts.vo.SubscriberDTO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The admin as it starts, against a JDK HttpServer that answers for beast-dts-server with the
 * server's JSON: DTSFeignClient calls go through Ribbon, the cluster call through simple discovery
 * and RestTemplate.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdminApplicationTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Server answers by "METHOD path". */
    private static final Map<String, Object> ANSWERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void serverAddress(DynamicPropertyRegistry registry) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AdminApplicationTest::answer);
        server.start();
        String address = "127.0.0.1:" + server.getAddress().getPort();
        registry.add("spring.cloud.discovery.client.simple.instances.beast-dts-server[0].uri", () -> "http://" + address);
        registry.add("beast-dts-server.ribbon.listOfServers", () -> address);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // The key ignores the query string.
        Object answer = ANSWERS.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // A missing answer serialises as null, and is sent as 404.
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    void showsIndexAndForwardsToTheServer() throws Exception {
        assertThat(rest.getForObject("/", String.class)).contains("<h1>beast-dts admin</h1>");

        SubscriberDTO subscriber = new SubscriberDTO();
        subscriber.setUid("s1");
        subscriber.setName("orders-db");
        subscriber.setType(SubscriberConfigType.ALIYUN_DTS);
        // The admin forwards the lower-case env unchanged into the server path.
        ANSWERS.put("GET /autocomplete/local/or", DTSOptResult.successInstance(
                new DTSSearchResult(Arrays.asList(app("a1", "orders"), app("a2", "orders-report")), Collections.singletonList(subscriber))));
        AliyunDTSInfo info = new AliyunDTSInfo();
        info.setConsumptionClient("127.0.0.1:5000");
        ANSWERS.put("GET /subscriber/aliyun/info/local/s1", DTSOptResult.successInstance(info));
        ANSWERS.put("GET /node/getHostInfo", HostDTO.fromAddress(InetAddress.getByName("127.0.0.1"), "8080"));
        ANSWERS.put("POST /subscriber/start/local/s1", DTSOptResult.successInstance("s1"));

        // the search lists are folded into simple apps and subscribers
        JsonNode autocomplete = get("/autocomplete/local/or");
        assertThat(autocomplete.at("/code").asText()).isEqualTo("00");
        assertThat(autocomplete.at("/data/apps").toString())
                .isEqualTo("[{\"appId\":\"a1\",\"appName\":\"orders\"},{\"appId\":\"a2\",\"appName\":\"orders-report\"}]");
        assertThat(autocomplete.at("/data/subscribers").toString())
                .isEqualTo("[{\"uid\":\"s1\",\"name\":\"orders-db\",\"type\":\"ALIYUN_DTS\"}]");

        // the registered instance whose ip is the consumption client's is the master
        JsonNode cluster = get("/subscriber/cluster/local/s1");
        assertThat(cluster.at("/data/masterHost").toString()).isEqualTo("{\"ip\":\"127.0.0.1\",\"port\":\"8080\"}");
        assertThat(cluster.at("/data/slaveHosts").size()).isZero();

        // env and id of the JSON body go into the server's POST path
        Map<String, String> param = new HashMap<>();
        param.put("env", "local");
        param.put("subscriberId", "s1");
        // The start call takes env and subscriberId in the JSON body.
        JsonNode started = MAPPER.readTree(rest.postForObject("/subscriber/start", param, String.class));
        assertThat(started.at("/data").asText()).isEqualTo("s1");
    }

    @Test
    void failedServerLookupsComeBackAsFailures() throws Exception {
        // For gone, the info lookup fails with 15 and the cluster lookup with 13.
        ANSWERS.put("GET /subscriber/aliyun/info/local/gone", DTSOptResult.failureInstance("15", "no info"));
        ANSWERS.put("GET /subscriber/local/gone/cluster", DTSOptResult.failureInstance("13", "no cluster"));

        // The cluster view fails with the info lookup's code 15, while the instance view passes on
        // the cluster failure's msg.
        assertThat(get("/subscriber/cluster/local/gone").at("/code").asText()).isEqualTo("15");
        assertThat(get("/subscriber/cluster/instance/local/gone").at("/msg").asText()).isEqualTo("no cluster");
        // The status endpoint still answers with the subscriber id, only with a null status.
        JsonNode status = get("/subscriber/status/local/gone");
        assertThat(status.at("/subscriberId").asText()).isEqualTo("gone");
        assertThat(status.at("/status").isNull()).isTrue();
    }

    private JsonNode get(String path) throws IOException {
        return MAPPER.readTree(rest.getForObject(path, String.class));
    }

    private static DTSApp app(String appId, String appName) {
        DTSApp app = new DTSApp();
        app.setAppId(appId);
        app.setAppName(appName);
        return app;
    }
}
