/*
 * Exercises CustomfunctionUtil with one Handler whose public methods cover each argument and
 * result rule: a Map parameter receives the param itself, a String parameter the call id, and
 * another class a converted copy, while a void method yields null. The listener records which
 * names are registered for serial processing. JUnit builds a new test instance per method, so
 * serial and util start empty in each test.
 */
package com.cgm.cgmassist.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CustomfunctionUtilTest {

    /**
     * Filled by the converter from param keys of the same names; child receives a nested param.
     */
    public static class Request {
        String name;
        int count;
        boolean urgent;
        byte[] data;
        Request child;
    }

    /**
     * Every public method here is registered under its own name by addCustomfunctionHandler; the
     * fields keep what the last call received.
     */
    public static class Handler {
        Object received;
        String callId;

        public Map<String, Object> echo(Map<String, Object> param) {
            received = param;
            return param;
        }

        /**
         * Request is not a MultiHashMap, so the util converts the param into it; the returned
         * Request is converted back into a customparam map.
         */
        public Request convert(Request request, String id) {
            received = request;
            callId = id;
            request.count++;
            return request;
        }

        /**
         * Returns nothing, so handleCustomfunction hands back null and only the call id reaches
         * the handler.
         */
        public void later(String id) {
            callId = id;
        }

        /**
         * The only annotated method, so it is the only name the serial listener hears of.
         */
        @SerialProcessing
        public Map<String, Object> serial() {
            return null;
        }

        /**
         * Its exception arrives wrapped in InvocationTargetException and must come out unwrapped.
         */
        public void broken() {
            throw new IllegalStateException("broken");
        }
    }

    private final List<String> serial = new ArrayList<String>();
    private final CustomfunctionUtil util = new CustomfunctionUtil(new ISerialCustomfunctionRegisterListener() {
        @Override
        public void serialCustomfunctionAdded(String customfunctionName) {
            serial.add(customfunctionName);
        }
    });

    /**
     * Takes alternating keys and values; an odd count throws at keysAndValues[i + 1].
     */
    private static MultiHashMap<String, Object> param(String... keysAndValues) {
        MultiHashMap<String, Object> param = new MultiHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            param.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return param;
    }

    @Test
    public void dispatchesByNameWithArgumentAndResultRules() throws Exception {
        Handler handler = new Handler();
        util.addCustomfunctionHandler(handler);

        MultiHashMap<String, Object> param = param("a", "1");
        // MultiHashMap is an instance of echo's Map parameter, so the same object goes in and,
        // being a Map, comes back unconverted.
        assertSame(param, util.handleCustomfunction("echo", param, "call-1"));
        assertSame(param, handler.received);

        MultiHashMap<String, Object> child = param("name", "inner", "count", "1");
        // count "41" becomes int 41, convert raises it to 42, and the result turns it back into
        // the text "42".
        param = param("name", "outer", "count", "41", "urgent", "true");
        param.put("data", new byte[] {1, 2});
        param.put("child", child);
        Map<String, Object> result = util.handleCustomfunction("convert", param, "call-2");
        assertEquals("call-2", handler.callId);
        Request request = (Request) handler.received;
        assertEquals("outer", request.name);
        assertEquals(true, request.urgent);
        assertArrayEquals(new byte[] {1, 2}, request.data);
        assertEquals("inner", request.child.name);
        assertEquals("42", result.get("count"));
        assertEquals("inner", ((Map<?, ?>) result.get("child")).get("name"));

        assertNull(util.handleCustomfunction("later", param(), "call-3"));
        assertEquals("call-3", handler.callId);
    }

    @Test
    public void registersSingleMethodsUnderTheirName() throws Exception {
        // The registered name need not match the method name.
        util.addCustomfunction("renamed", new Handler(), Handler.class.getMethod("echo", Map.class), false);
        // A static method takes a null target; flagged serial, so the listener hears "sorted" but
        // not "renamed".
        util.addCustomfunction("sorted", null, Collections.class.getMethod("emptyMap"), true);
        assertEquals("v", util.handleCustomfunction("renamed", param("k", "v"), "c").get("k"));
        assertEquals(new HashMap<String, Object>(), util.handleCustomfunction("sorted", param(), "c"));
        assertEquals(Collections.singletonList("sorted"), serial);
    }

    @Test
    public void tellsTheListenerOfSerialMethodsOnly() {
        util.addCustomfunctionHandler(new Handler());
        assertEquals(Collections.singletonList("serial"), serial);
    }

    @Test
    public void unknownAndRemovedFunctionsThrowUnknown() throws Exception {
        Handler kept = new Handler();
        Handler removed = new Handler();
        // kept and removed are different targets, so removing one handler leaves the other's
        // functions in place.
        util.addCustomfunction("kept", kept, Handler.class.getMethod("echo", Map.class), false);
        util.addCustomfunctionHandler(removed);
        util.removeCustomfunctionHandler(removed);
        for (String name : new String[] {"echo", "nobody"}) {
            try {
                util.handleCustomfunction(name, param(), "c");
                fail(name + " answered");
            } catch (CustomfunctionUnknownException expected) {
                // expected
            }
        }
        assertEquals("v", util.handleCustomfunction("kept", param("k", "v"), "c").get("k"));
    }

    @Test
    public void exceptionOfTheMethodComesThrough() throws Exception {
        util.addCustomfunctionHandler(new Handler());
        try {
            util.handleCustomfunction("broken", param(), "c");
            fail("no exception");
        } catch (IllegalStateException expected) {
            assertEquals("broken", expected.getMessage());
        }
    }
}
