// Stand-in for Aliyun's DTS subscription client (com.aliyun.drc.clusterclient.DefaultClusterClient).
// Instead of Aliyun's servers it pulls change records from the local DTS stand-in service
// (stubs/local-services, AliyunDtsService), whose address is the system property
// aliyun.dts.stub.address (default http://127.0.0.1:18089).
package com.aliyun.drc.clusterclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.drc.client.message.ByteString;
import com.aliyun.drc.client.message.DataMessage.Record;
import com.aliyun.drc.client.message.DataMessage.Record.Field;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.utils.MetaMappingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * start() runs one thread that long-polls the service (each pull waits up to about a second for new
 * records) and calls every listener's notify with the batch, an empty batch being the heartbeat.
 * Acknowledged records are reported with the next pull; records handed out but never acknowledged
 * are handed out again after the next start() or after a failed pull. While another client holds the
 * instance, this one stands by: it notifies no listener and pulls again after a short wait.
 */
public class DefaultClusterClient implements ClusterClient {

    public static final String ADDRESS_PROPERTY = "aliyun.dts.stub.address";
    public static final String DEFAULT_ADDRESS = "http://127.0.0.1:18089";

    private static final String ENCODING = "UTF-8";
    private static final long RETRY_MILLIS = 1000;

    private static Logger logger = LoggerFactory.getLogger(DefaultClusterClient.class);

    private final String clientId = "dts" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final List<ClusterListener> listeners = new CopyOnWriteArrayList<ClusterListener>();
    private final MetaMappingUtils metaMappingUtils = new MetaMappingUtils();
    private final AtomicLong ackedSeq = new AtomicLong();
    private volatile String guid;
    private volatile boolean running;
    private Thread worker;

    public DefaultClusterClient(RegionContext context) {
    }

    @Override
    public void addConcurrentListener(ClusterListener listener) {
        listeners.add(listener);
    }

    @Override
    public void askForGUID(String guid) {
        this.guid = guid;
    }

    @Override
    public synchronized void start() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        running = true;
        worker = new Thread(this::pullLoop, "aliyun-dts-stub-" + guid);
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public synchronized void stop() throws InterruptedException {
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker.join(5000);
            worker = null;
        }
    }

    private void pullLoop() {
        String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
        logger.info("[DTS STUB] pulling subscription {} from {} as {}", guid, address, clientId);
        boolean restart = true;
        while (running) {
            List<ClusterMessage> messages = null;
            try {
                messages = pull(address, restart);
                restart = false;
            } catch (Exception e) {
                // Records the service may have handed out with the failed pull come again.
                restart = true;
                for (ClusterListener listener : listeners) {
                    listener.noException(e);
                }
            }
            if (!running) {
                return;
            }
            // A failed pull, or another client holds the instance: pull again after a short wait.
            if (messages == null) {
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            for (ClusterListener listener : listeners) {
                try {
                    listener.notify(messages);
                } catch (Exception e) {
                    listener.noException(e);
                }
            }
        }
    }

    private List<ClusterMessage> pull(String address, boolean restart) throws IOException {
        URL url = new URL(address + "/subscriptions/" + URLEncoder.encode(guid, ENCODING) + "/pull?client="
                + clientId + "&ack=" + ackedSeq.get() + "&restart=" + restart);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            if (status != 200) {
                throw new IOException("DTS stand-in service answered " + status + " for " + guid + ": " + body);
            }
            JSONObject answer = JSON.parseObject(body);
            if (answer.containsKey("heldBy")) {
                return null;
            }
            JSONArray records = answer.getJSONArray("records");
            List<ClusterMessage> messages = new ArrayList<ClusterMessage>(records.size());
            for (int i = 0; i < records.size(); i++) {
                JSONObject json = records.getJSONObject(i);
                long seq = json.getLongValue("seq");
                messages.add(new ClusterMessage(toRecord(json), () -> ackedSeq.accumulateAndGet(seq, Math::max)));
            }
            return messages;
        } finally {
            connection.disconnect();
        }
    }

    private Record toRecord(JSONObject json) {
        Record.Type opt = Record.Type.valueOf(json.getString("operation"));
        JSONArray jsonFields = json.getJSONArray("fields");
        List<Field> fields = new ArrayList<Field>();
        if (jsonFields != null) {
            // An UPDATE carries the before image (oldValue, or value where none is given) first.
            if (opt == Record.Type.UPDATE) {
                for (int i = 0; i < jsonFields.size(); i++) {
                    JSONObject f = jsonFields.getJSONObject(i);
                    fields.add(toField(f, f.containsKey("oldValue") ? "oldValue" : "value"));
                }
            }
            for (int i = 0; i < jsonFields.size(); i++) {
                fields.add(toField(jsonFields.getJSONObject(i), "value"));
            }
        }
        return new Record(opt, json.getString("database"), json.getString("table"), json.getString("primaryKeys"),
                Collections.singletonMap("record_id", json.getString("recordId")), fields, metaMappingUtils);
    }

    private static Field toField(JSONObject json, String valueKey) {
        String value = json.getString(valueKey);
        return new Field(json.getString("name"), Field.Type.valueOf(json.getString("type")), ENCODING,
                value == null ? null : new ByteString(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
