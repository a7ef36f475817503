/*
 * Runs one Spring Boot app with the starter and four handler beans against an embedded Kafka
 * broker and its ZooKeeper, then checks in a fixed order what each handler receives. start()
 * builds the broker, commits offset 0 for both consumer groups, listens on the recycle topic,
 * writes the app's RegisterInfo node and only then runs the app. The tests send records to topics
 * and block on static queues that the handlers and the recycle listener fill. Every test shares
 * those queues, so each must take out exactly the records it causes, or a later poll gets a
 * leftover record.
 */
package com.ixdeto.dts.sdk.springboot;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.consumer.DTSConsumer;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;
import com.ixdeto.dts.field.UpperCaseMode;
import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRecordField;
import com.ixdeto.dts.record.DTSRecordFieldBuilder;
import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.sdk.annotation.DTSTable;
import com.ixdeto.dts.sdk.handler.AbsDTSBatchHandler;
import com.ixdeto.dts.sdk.handler.AbsDTSHandler;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.vo.RegisterItem;
import com.ixdeto.dts.zk.ZkDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * An application with the starter and four handlers, against an embedded Kafka broker and its
 * ZooKeeper, where the RegisterInfo of the app is written as the server writes it and records are
 * sent as the server sends them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DTSStarterTest {

    static final String APP = "sdk-test";
    /**
     * The app runs with env local and app id APP, and the test expects the starter to read its
     * RegisterInfo from this node.
     */
    static final String NODE = "/dts/LOCAL/" + APP;
    /**
     * The topics of all register items, including t.new, which only the changed RegisterInfo of
     * test 8 names, plus the retry and recycle topics; the broker creates each with one partition.
     */
    static final String[] TOPICS = {"t.single", "t.batch", "t.upper", "t.file", "t.new", "t.retry", "t.recycle"};
    /**
     * Handlers are beans built by Spring, so the test reaches what they received only through
     * these static queues; each is FIFO, so a poll returns records in arrival order.
     */
    static final BlockingQueue<DTSRecord> SINGLE = new LinkedBlockingQueue<>(), BATCH = new LinkedBlockingQueue<>(),
            UPPER = new LinkedBlockingQueue<>(), FILE = new LinkedBlockingQueue<>(), RECYCLED = new LinkedBlockingQueue<>();

    static EmbeddedKafkaBroker broker;
    static KafkaDriver kafka;
    static ZkDriver zk;
    static ConfigurableApplicationContext context;

    /**
     * The value lists two tables separated by a comma, so this one handler serves both t_single
     * and, after test 8, t_new.
     */
    @DTSTable("t_single, t_new")
    static class SingleHandler extends AbsDTSHandler {
        @Override
        public void dataProcess(DTSRecord record) {
            // Queued before the check, so a test sees the record even when the handler then
            // throws.
            SINGLE.add(record);
            DTSRecordField fail = record.getFields().get("fail");
            if (fail != null && "true".equals(fail.getValue())) {
                throw new IllegalStateException("failed on purpose");
            }
        }
    }

    @DTSTable("t_batch")
    static class BatchHandler extends AbsDTSBatchHandler {
        @Override
        public void dataProcess(List<DTSRecord> records) {
            BATCH.addAll(records);
            // Any "fail" field fails the whole batch, whatever its value, unlike SingleHandler,
            // which needs the value "true".
            if (records.stream().anyMatch(r -> r.getFields().containsKey("fail"))) {
                throw new IllegalStateException("batch failed on purpose");
            }
        }
    }

    @DTSTable(value = "t_upper", fieldNameMode = UpperCaseMode.class)
    static class UpperHandler extends AbsDTSHandler {
        @Override
        public void dataProcess(DTSRecord record) {
            UPPER.add(record);
        }
    }

    // dts/file.table holds "t_file"
    @DTSTable("dts/file.table")
    static class FileHandler extends AbsDTSHandler {
        @Override
        public void dataProcess(DTSRecord record) {
            FILE.add(record);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({SingleHandler.class, BatchHandler.class, UpperHandler.class, FileHandler.class})
    static class App {}

    @BeforeAll
    static void start() throws Exception {
        // One broker, no controlled shutdown, one partition per topic; commitStart relies on that
        // single partition 0.
        broker = new EmbeddedKafkaBroker(1, false, 1, TOPICS);
        broker.afterPropertiesSet();
        // The SDK's consumers start at the latest offset when their group has none; committing 0
        // first lets the tests send without waiting for partition assignment.
        commitStart(APP, TOPICS);
        // The recycle listener has its own group, so it also needs offset 0 committed before it
        // starts.
        commitStart("recycle-test", "t.recycle");
        kafka = KafkaDriver.drive(broker.getBrokersAsString());
        // Each recycled record is parsed back from its JSON as a retry record and acknowledged; it
        // is started before the app so no recycled record is missed.
        kafka.startConsumer("t.recycle", "recycle-test", (AcknowledgingMessageListener<String, String>) (r, ack) -> {
            RECYCLED.add(DTSRecordBuilder.fromJSON(r.value()).buildRetryRecord());
            ack.acknowledge();
        }, 1);
        zk = ZkDriver.drive(broker.getZookeeperConnectionString());
        // Written before the context runs, so the register info exists when the starter starts its
        // consumers.
        zk.createNode(NODE, JSON.toJSONString(registerInfo(false)));
        context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .properties("dts.zk.address=" + broker.getZookeeperConnectionString(),
                        "dts.external.app.id=" + APP, "dts.external.env=local").run();
    }

    @AfterAll
    static void stop() {
        // Null when start() failed before the context was built.
        if (context != null) context.close();
        broker.destroy();
    }

    @Test
    @Order(1)
    void handlerRegistersConsumerAndReceivesRecordsOfItsTable() throws Exception {
        // One running app instance, so exactly one child node is expected under the consumers
        // path.
        List<String> ips = zk.getNodePathList("/dts/LOCAL-consumers/" + APP);
        assertThat(ips).hasSize(1);
        DTSConsumer consumer = zk.getNodeData("/dts/LOCAL-consumers/" + APP + "/" + ips.get(0), DTSConsumer.class);
        assertThat(consumer.getAppId()).isEqualTo(APP);
        assertThat(consumer.getEnv()).isEqualTo(DTSEnv.LOCAL);

        send("t.single", record("t_single", 200, null));
        DTSRecord got = poll(SINGLE);
        assertThat(got.getTableName()).isEqualTo("t_single");
        assertThat(got.getChannel()).isEqualTo(DTSChannel.SUBSCRIBE);
        // The amount was built as an INT field from "200", so the value compared is the integer
        // 200.
        assertThat(got.getFields().get("amount").getValue()).isEqualTo(200);
    }

    @Test
    @Order(2)
    void filterExpressionOfRegisterItemDropsRecords() throws Exception {
        // The t_single item has the filter "amount > 100": 5 is dropped and 300 passes. Had 5
        // reached the handler, the first poll would return it and the check would fail.
        send("t.single", record("t_single", 5, null));
        send("t.single", record("t_single", 300, null));
        assertThat(poll(SINGLE).getFields().get("amount").getValue()).isEqualTo(300);
    }

    @Test
    @Order(3)
    void batchHandlerReceivesRecords() throws Exception {
        send("t.batch", record("t_batch", 1, null));
        send("t.batch", record("t_batch", 2, null));
        // Two records sent in order to one partition must come out 1 then 2.
        assertThat(poll(BATCH).getFields().get("amount").getValue()).isEqualTo(1);
        assertThat(poll(BATCH).getFields().get("amount").getValue()).isEqualTo(2);
    }

    @Test
    @Order(4)
    void failedRecordIsRecycled() throws Exception {
        // Amount 500 passes the filter; the "fail" value "true" makes SingleHandler throw after
        // queueing.
        send("t.single", record("t_single", 500, "true"));
        assertThat(poll(SINGLE).getFields().get("amount").getValue()).isEqualTo(500);
        DTSRetryRecord recycled = (DTSRetryRecord) poll(RECYCLED);
        assertThat(recycled.getChannel()).isEqualTo(DTSChannel.RECYCLE);
        assertThat(recycled.getStatus()).isEqualTo(DTSRetryStatus.UNTREATED);
        assertThat(recycled.getAppId()).isEqualTo(APP);
        // The recycled record is expected to carry the handler's exception message unchanged.
        assertThat(recycled.getMessage()).isEqualTo("failed on purpose");
        assertThat(recycled.getTableName()).isEqualTo("t_single");
        assertThat(recycled.getFields().get("amount").getValue()).isEqualTo(500);
    }

    @Test
    @Order(5)
    void failedBatchRecyclesOnlyTheRecordsHandedToTheHandler() throws Exception {
        // Called directly rather than through Kafka; the t_other record is expected to be dropped
        // before dataProcess, so BATCH gets only the t_batch record, which fails and is recycled.
        // This test and the retry test share order 5, so they may run in either order; each takes
        // out only what it puts in.
        context.getBean(BatchHandler.class).dataReceive(Arrays.asList(record("t_other", 1, null), record("t_batch", 2, "true")));
        assertThat(poll(BATCH).getTableName()).isEqualTo("t_batch");
        assertThat(poll(RECYCLED).getTableName()).isEqualTo("t_batch");
    }

    @Test
    @Order(5)
    void retryRecordsReachTheHandlerOfTheirTable() throws Exception {
        // Both tables' retry records share the one retry topic; the test expects each to reach the
        // handler of its own table.
        send("t.retry", retryRecord("t_single", 600, "id-1"));
        send("t.retry", retryRecord("t_batch", 700, "id-2"));
        DTSRecord single = poll(SINGLE);
        assertThat(single).isInstanceOf(DTSRetryRecord.class);
        // The id given to the builder as record id is expected back as the retry id.
        assertThat(((DTSRetryRecord) single).getRetryId()).isEqualTo("id-1");
        assertThat(single.getFields().get("amount").getValue()).isEqualTo(600);
        assertThat(((DTSRetryRecord) poll(BATCH)).getRetryId()).isEqualTo("id-2");
    }

    @Test
    @Order(6)
    void fieldNameModeRenamesFields() throws Exception {
        send("t.upper", record("t_upper", 7, null));
        DTSRecord got = poll(UPPER);
        // UpperCaseMode turns the key "amount" into "AMOUNT", and no lower-case key may remain.
        assertThat(got.getFields()).containsOnlyKeys("AMOUNT");
        assertThat(got.getFields().get("AMOUNT").getName()).isEqualTo("AMOUNT");
    }

    @Test
    @Order(7)
    void tableClasspathValueNamesTheTables() throws Exception {
        send("t.file", record("t_file", 8, null));
        // FileHandler's value is a classpath resource path, not a table name; the table comes from
        // the file's contents.
        assertThat(poll(FILE).getTableName()).isEqualTo("t_file");
    }

    @Test
    @Order(8)
    void changedRegisterInfoStartsTheNewTopic() throws Exception {
        // Adds the t_new item on t.new; offset 0 was committed for t.new in start(), so a record
        // sent before its consumer starts is still read.
        zk.putData2Node(NODE, JSON.toJSONString(registerInfo(true)));
        send("t.new", record("t_new", 9, null));
        assertThat(poll(SINGLE).getTableName()).isEqualTo("t_new");
    }

    static RegisterInfo registerInfo(boolean withNew) {
        RegisterInfo info = new RegisterInfo();
        info.setAppName(APP);
        info.setEnv(DTSEnv.LOCAL);
        info.setKafkaBootstrapServers(broker.getBrokersAsString());
        info.setRetryTopic("t.retry");
        info.setRecycleTopic("t.recycle");
        List<RegisterItem> items = new ArrayList<>();
        items.add(item("t_single", "t.single", "amount > 100"));
        // withNew false gives four items (t_single, t_batch, t_upper, t_file); true adds a fifth,
        // t_new on t.new. Only t_single has a filter.
        for (String table : withNew ? new String[] {"batch", "upper", "file", "new"} : new String[] {"batch", "upper", "file"}) {
            items.add(item("t_" + table, "t." + table, null));
        }
        info.setRegisterItems(items);
        return info;
    }

    static RegisterItem item(String table, String topic, String filterEl) {
        RegisterItem item = new RegisterItem();
        item.setTableName(table);
        item.setTopic(topic);
        item.setAll(true);
        item.setFilterEl(filterEl);
        return item;
    }

    static DTSRecordBuilder builder(String table, int amount, String fail) {
        Map<String, DTSRecordField> fields = new HashMap<>();
        // The amount is parsed from its text as INT, so getValue later returns an integer.
        fields.put("amount", new DTSRecordFieldBuilder().setName("amount").setNewParseValue(DTSFieldType.INT, String.valueOf(amount)).buildField());
        if (fail != null) {
            // Only added when fail is given; a null fail leaves the record with the one field
            // "amount".
            fields.put("fail", new DTSRecordFieldBuilder().setName("fail").setNewParseValue(DTSFieldType.STRING, fail).buildField());
        }
        return new DTSRecordBuilder().setEnv(DTSEnv.LOCAL).setDbName("db").setTableName(table).setRuleUUID("rule-1")
                .setOptType(DTSOptType.INSERT).setFields(fields);
    }

    static DTSRecord record(String table, int amount, String fail) {
        return builder(table, amount, fail).setChannel(DTSChannel.SUBSCRIBE).buildRecord();
    }

    // as RecordDomain.findRetryRecord rebuilds a stored record
    static DTSRecord retryRecord(String table, int amount, String id) {
        // Status TREATED and retry count 1, with the given id set as record id.
        return builder(table, amount, null).setChannel(DTSChannel.RETRY).setAppId(APP).setStatus(DTSRetryStatus.TREATED)
                .setRetryCount(1).setRecordId(id).buildRetryRecord();
    }

    // as the server's KafkaSender sends
    static void send(String topic, DTSRecord record) {
        // The first argument joins db name and table name with a dot, e.g. "db.t_single".
        kafka.send(record.getDbName() + "." + record.getTableName(), record, topic);
    }

    static DTSRecord poll(BlockingQueue<DTSRecord> queue) throws InterruptedException {
        // Waits at most 60 s; a null then fails the assertion with a message instead of a later
        // NullPointerException.
        DTSRecord record = queue.poll(60, TimeUnit.SECONDS);
        assertThat(record).as("record received within 60 s").isNotNull();
        return record;
    }

    static void commitStart(String group, String... topics) {
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
        for (String topic : topics) {
            // Partition 0 only, since every topic has a single partition.
            offsets.put(new TopicPartition(topic, 0), new OffsetAndMetadata(0));
        }
        // Auto-commit is off; commitSync with explicit offsets commits for the group without any
        // subscription, and try-with-resources closes the consumer so it does not stay in the
        // group.
        try (KafkaConsumer<Object, Object> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps(group, "false", broker))) {
            consumer.commitSync(offsets);
        }
    }
}
