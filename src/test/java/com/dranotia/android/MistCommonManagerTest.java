package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A location reply to a sent ep-req handle reaches the app through MSTCentralManager's own
 * listener path with its latency, a reply without a location gives none, and a request left
 * without a reply is counted as timed out.
 */
@RunWith(RobolectricTestRunner.class)
public class MistCommonManagerTest {

    /** Listener calls in arrival order: method name followed by its arguments. */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void replyReachesAppWithLatencyAndUnansweredRequestTimesOut() throws Exception {
        MSTCentralManager manager = new MSTCentralManager(RuntimeEnvironment.getApplication(), "org-id", "org-secret",
                recorder(MSTCentralManagerListener.class), recorder(MSTCentralManagerDebugListener.class));
        manager.start();
        try {
            // start() creates the bookkeeping in its init path; the manager keeps it private.
            Field field = MSTCentralManager.class.getDeclaredField("mistCommonManager");
            field.setAccessible(true);
            MistCommonManager requests = (MistCommonManager) field.get(manager);
            assertNotNull(requests);

            // As MistNVWebSocketClient.sendRequestData records a sent location packet.
            long sentMs = System.currentTimeMillis();
            requests.setUnansweredRequest(7, sentMs, 41, 3, false, "2026-01-01 00:00:00.000");
            Thread.sleep(50);
            manager.onLocationResponse(null, "{\"ReplyPath\":\"mobile-client-production\",\"XFloat\":3.5,"
                    + "\"YFloat\":4.25,\"MapName\":\"Floor 1\",\"Motion\":false,\"Empty\":false}", 7);
            long upperMs = System.currentTimeMillis() - sentMs;

            long latency = (Long) last("onRequestInTimeInt")[1];
            assertTrue("latency " + latency, latency >= 50 && latency <= upperMs);
            assertEquals(SourceType.MIST, last("onLocationUpdated")[3]);
            assertEquals(0L, last("onUnansweredCountUpdated")[1]);

            // A reply without a location, or that is no JSON, gives the app no location.
            int located = count("onLocationUpdated");
            manager.onLocationResponse(null, "{\"ReplyPath\":\"mobile-client-production\",\"Empty\":true}", 7);
            manager.onLocationResponse(null, "ReplyPath", 7);
            assertEquals(located, count("onLocationUpdated"));

            // A request with no reply within NETWORK_LATENCY_THRESHOLD_MS is counted when the next one goes out.
            requests.setUnansweredRequest(8, System.currentTimeMillis(), 42, 4, false, "2026-01-01 00:00:01.000");
            Thread.sleep((long) MSTCentralManager.NETWORK_LATENCY_THRESHOLD_MS + 100);
            requests.setUnansweredRequest(9, System.currentTimeMillis(), 43, 5, false, "2026-01-01 00:00:02.000");

            assertEquals(1L, last("onTimedOutRequestCountUpdated")[1]);
            assertEquals(SourceType.OS, last("onLocationUpdated")[3]);
        } finally {
            manager.stop();
        }
    }

    private Object[] last(String method) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(method)) {
                    return calls.get(i);
                }
            }
        }
        throw new AssertionError(method + " was not called");
    }

    private int count(String method) {
        synchronized (calls) {
            return (int) calls.stream().filter(call -> call[0].equals(method)).count();
        }
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    calls.add(call.toArray());
                    return null;
            }
        }));
    }
}
