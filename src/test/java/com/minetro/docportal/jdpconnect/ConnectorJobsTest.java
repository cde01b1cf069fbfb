/*
 * Drives the connector API against the native libraries in STUB_FOLDER, one job per test. The
 * tests share one static connector and run in name order: j01 creates it, j02 starts and
 * initialises the host with id 1, and the middle tests send and read object states, call plugin
 * functions, serve and call customfunctions and build collections, before j10 shuts it down. A
 * failing early test leaves later ones without a usable connector, and the library keeps its state
 * between tests, so j08 registers a Receiver again after j07 removed one.
 */
package com.minetro.docportal.jdpconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cgm.cgmassist.common.MultiHashMap;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of jdpconnect, each from the connector on, against the stand-in in stubs/.
 * The stand-in's state lives in this JVM: one connector serves all tests, and j10 shuts it down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectorJobsTest {

    /**
     * Set with the system property jdpconnect.stub.folder; otherwise target/native relative to the
     * working folder.
     */
    static final String STUB_FOLDER = System.getProperty("jdpconnect.stub.folder", "target/native");

    /**
     * Static because JUnit creates a new test instance per method; Receiver reaches it too.
     */
    private static IConnector connector;

    /** The customfunctions that this host serves. */
    public static class Receiver {
        /**
         * Params received by later, drained by take; with capacity 4, add throws
         * IllegalStateException once four are left undrained.
         */
        static final BlockingQueue<Object> laterCalls = new ArrayBlockingQueue<Object>(4);

        /**
         * The MultiHashMap parameter gets the incoming param and the String the call id; the
         * plugin name and host id resolved from that id are added, so callers can check where the
         * call came from.
         */
        public Map<String, Object> echo(MultiHashMap<String, Object> param, String callId) {
            param.put("plugin", connector.getCustomfunctionApi().resolvePluginName(callId));
            param.put("hostid", String.valueOf(connector.getCustomfunctionApi().resolveHostId(callId)));
            return param;
        }

        /**
         * Returns nothing, so the dispatch yields no answer; the answer goes out through
         * callCustomfunctionCallback with the call id, which is how a synchronous caller still
         * gets "later hi" in j07.
         */
        public void later(Map<String, Object> param, String callId) {
            Map<String, Object> answer = new HashMap<String, Object>();
            answer.put("answer", "later " + param.get("text"));
            laterCalls.add(param);
            connector.getCustomfunctionApi().callCustomfunctionCallback(callId, answer);
        }

        /**
         * Request is converted from the param and Reply back into a customparam; count 1 arrives
         * as 2 in j08.
         */
        public Reply greet(Request request) {
            Reply reply = new Reply();
            reply.text = "hello " + request.name;
            reply.count = request.count + 1;
            return reply;
        }

        /**
         * j07 expects this to surface as DP_ERROR with the exception text under assist::exception.
         */
        public void fail() {
            throw new IllegalStateException("broken");
        }
    }

    public static class Request {
        String name;
        int count;
    }

    public static class Reply {
        String text;
        int count;
    }

    /**
     * Calls the function on plugin "host", asserts the return code and returns whatever answer was
     * written into out.
     */
    private static MultiHashMap<String, Object> callSynchron(String function, Map<String, Object> param, int expected) {
        MultiHashMap<String, Object> out = new MultiHashMap<String, Object>();
        assertEquals(expected, connector.getCustomfunctionApi().callCustomFunctionSynchron("host", function, param, out));
        return out;
    }

    /**
     * Waits at most 10 s, so a lost callback fails the test instead of hanging it.
     */
    private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer within 10 s", value);
        return value;
    }

    @Test
    public void j01Connect() throws Exception {
        // Without a folder the libraries are looked for in the working folder, where none are, so
        // loading must fail with that message.
        try {
            ConnectorFactory.createConnector();
            fail("connected without libraries in the working folder");
        } catch (ConnectorException expected) {
            assertTrue(expected.getMessage().contains("Failed to load connector library"));
        }

        connector = ConnectorFactory.createConnector(STUB_FOLDER);
        // These paths are the values the library in STUB_FOLDER reports.
        assertEquals("/opt/docportal/bin", connector.getRegistryBinaryPath());
        assertEquals("/opt/docportal/globalfix", connector.getRegistryGlobalfixPath());
        assertEquals("/opt/docportal/globalvar", connector.getRegistryGlobalvarPath());
        assertEquals("/opt/docportal/local", connector.getRegistryLocalPath());

        IHelperApi helper = connector.getHelperApi();
        assertEquals("stand-in 1", helper.getConnectorBuildRevision());
        assertFalse(helper.getConnectorBuildTime().isEmpty());
        // Wrapper build data come from BuildInformation, connector build data from the library.
        assertEquals(BuildInformation.buildTime, helper.getWrapperBuildTime());
        assertEquals(BuildInformation.buildRevision, helper.getWrapperBuildRevision());
        helper.logMessage("ConnectorJobsTest", "j01Connect", IHelperApi.LOGLEVEL.NORMAL, "connected");
    }

    @Test
    public void j02InitialiseHost() {
        IInitApi init = connector.getInitApi();
        // Before start, getHostId returns DP_NOT_YET_INITIALIZED; a second start is refused, and
        // the host gets id 1, which j08 sees as hostid.
        assertEquals(DpReturnCode.DP_NOT_YET_INITIALIZED, init.getHostId());
        assertEquals(0, init.start("workstation"));
        assertEquals(DpReturnCode.DP_ALREADY_INITIALIZED, init.start("workstation"));
        assertEquals(1, init.getHostId());

        assertEquals(0, init.setDbPath("DBPlugin", "WorkflowPlugin", "/tmp/plugin.db"));
        assertEquals(0, init.setHostinformation("name", "test host"));
        assertEquals(0, init.setSupportedHostactionObject("Order"));
        assertEquals(0, init.setSupportedHostactionObjectState("Order", "open"));
        assertEquals(0, init.setSupportedHostactionProperty("Order", "amount"));
        assertEquals(0, init.setObjectstateFlags("Order", 1));
        assertEquals(0, init.setObjectstatePropertyFlags("Order", "amount", 2));
        // Flags accumulate in one DpInitFlags; a flag never set reads false, and setFlags also
        // takes a single int flag.
        DpInitFlags flags = new DpInitFlags();
        flags.setFlag(DpInitFlags.FLAG_EXTERN_ASYNC);
        flags.setFlag(DpInitFlags.FLAG_INTERN_WAIT_FOREVER);
        assertFalse(flags.getFlagValue(DpInitFlags.FLAG_EXTERN_SLAVE));
        assertEquals(0, init.setFlags(flags));
        assertEquals(0, init.setFlags(DpInitFlags.FLAG_ENABLE_POLLING));

        // One counter per listener: kept must run once, while removed, added twice and removed
        // once, must not run at all.
        final int[] told = new int[2];
        IInitDoneListener kept = new IInitDoneListener() {
            @Override
            public void initDone() {
                told[0]++;
            }
        };
        IInitDoneListener removed = new IInitDoneListener() {
            @Override
            public void initDone() {
                told[1]++;
            }
        };
        init.addInitDoneListener(kept);
        init.addInitDoneListener(removed);
        init.addInitDoneListener(removed);
        init.removeInitDoneListener(removed);
        assertFalse(init.isInitDone());
        // done is what notifies the listeners and switches isInitDone to true.
        assertEquals(0, init.done());
        assertTrue(init.isInitDone());
        assertArrayEquals(new int[] {1, 0}, told);
    }

    @Test
    public void j04SendObjectState() throws Exception {
        IStateApi state = connector.getStateApi();
        // A null state is rejected with -1 rather than an exception.
        assertEquals(-1, state.sendObjectState(null));
        assertEquals(0, state.sendObjectState(new ObjectstateObject("4", "Order", "open")));
        // The later state for the same name and id replaces the earlier one, read back with a null
        // third argument.
        assertEquals(0, state.sendObjectState(new ObjectstateObject("4", "Order", "closed")));
        assertEquals("closed", connector.getPluginUtilities().getServerPlugin().getObject("Order", "4", null).getObjectState());
    }

    @Test
    public void j05ReadObjectsBack() throws Exception {
        ObjectstateObject customer = new ObjectstateObject("7", "Customer", "active");
        // A child of the customer above with a repeated property and an annotation, to check that
        // all of them come back.
        ObjectstateObject order = new ObjectstateObject("5", "Order", "open", "Customer", "7");
        order.addProperty("Item", "pen");
        order.addProperty("Item", "ink");
        order.addAnnotation("originid", "1");
        assertEquals(0, connector.getStateApi().sendObjectState(customer));
        assertEquals(0, connector.getStateApi().sendObjectState(order));

        IServerPlugin server = connector.getPluginUtilities().getServerPlugin();
        ObjectstateObject back = server.getObject("Order", "5", "1");
        assertEquals("open", back.getObjectState());
        assertEquals("Customer", back.getParentObjectName());
        assertEquals("7", back.getParentObjectId());
        // Added as Item and read as item, so property names are matched regardless of case here;
        // both values keep their order.
        assertEquals(Arrays.asList("pen", "ink"), back.getObjectPropertyValues("item"));
        assertEquals("1", back.getObjectAnnotationValue("originid"));
        assertEquals("active", server.getParent(back).getObjectState());
        // An unknown id gives null, not an exception.
        assertNull(server.getObject("Order", "unknown", "1"));
    }

    @Test
    public void j06PluginFunctions() throws Exception {
        IStateApi state = connector.getStateApi();
        // out1 starts as "old" and must end as "1", so the output replaces the buffer's text; null
        // buffers for outputs 2 to 6 are accepted.
        StringBuffer out1 = new StringBuffer("old");
        StringBuffer out7 = new StringBuffer();
        assertEquals(0, state.callPluginFunction("plugin", "function", "1", "2", "3", "4", "5", "6", "7",
                out1, null, null, null, null, null, out7));
        assertEquals("1", out1.toString());
        assertEquals("7", out7.toString());
        // The same call through the overload without output buffers.
        assertEquals(0, state.callPluginFunction("plugin", "function", "1", null, null, null, null, null, null));

        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        IPluginCallbackFunctionListener listener = new IPluginCallbackFunctionListener() {
            @Override
            public void pluginCallbackFunctionReceived(int callId, int resultCode, String message, String outValue1,
                    String outValue2, String outValue3, String outValue4, String outValue5, String outValue6) {
                // Message, first and sixth out value are joined without spaces, so the expected
                // "abg" checks three fields at once.
                received.add(callId + " " + resultCode + " " + message + outValue1 + outValue6);
            }
        };
        IntByReference callId = new IntByReference();
        // This asynchronous call is only on AbstractConnector, hence the cast; callId is filled
        // with a positive id that the listener later receives.
        assertEquals(0, ((AbstractConnector) connector).createPluginFunctionAsyncFunction(listener, "plugin", "function",
                "a", "b", "c", "d", "e", "f", "g", callId));
        assertTrue(callId.getValue() > 0);
        assertEquals(callId.getValue() + " 0 abg", take(received));
    }

    @Test
    public void j07ServeCustomfunctions() throws Exception {
        ICustomfunctionApi api = connector.getCustomfunctionApi();
        Receiver receiver = new Receiver();
        // Registers each public method of Receiver under its name; the next line adds echo a
        // second time under another name.
        assertEquals(0, api.addCustomfunction(receiver));
        api.addCustomfunction("renamed", receiver, Receiver.class.getMethod("echo", MultiHashMap.class, String.class));

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("text", "hi");
        // Resolved from the call id: the plugin name is the "host" that callSynchron calls.
        assertEquals("host", callSynchron("renamed", param, 0).get("plugin"));
        assertEquals("later hi", callSynchron("later", param, 0).get("answer"));
        // Drains the param later queued, so the capacity-4 queue does not fill across tests.
        take(Receiver.laterCalls);
        callSynchron("nobody", param, DpReturnCode.DP_CUSTOMFUNCTION_UNKNOWN);
        MultiHashMap<String, Object> failed = callSynchron("fail", param, DpReturnCode.DP_ERROR);
        assertTrue(failed.get("assist::exception").toString().contains("broken"));

        // Removal goes by target, so every function registered for receiver, renamed included,
        // becomes unknown.
        api.removeCustomfunction(receiver);
        callSynchron("later", param, DpReturnCode.DP_CUSTOMFUNCTION_UNKNOWN);
    }

    @Test
    public void j08CallCustomfunctions() throws Exception {
        ICustomfunctionApi api = connector.getCustomfunctionApi();
        // j07 removed its Receiver, so a fresh one serves this test.
        api.addCustomfunction(new Receiver());

        // A repeated key, a nested map and binary data, to check that each survives the round trip
        // intact.
        MultiHashMap<String, Object> param = new MultiHashMap<String, Object>();
        param.put("key", "first");
        param.put("key", "second");
        Map<String, Object> child = new HashMap<String, Object>();
        child.put("inner", "value");
        param.put("child", child);
        param.put("binary", new byte[] {0, 1, 2});

        final BlockingQueue<MultiHashMap<String, Object>> answers = new ArrayBlockingQueue<MultiHashMap<String, Object>>(4);
        IPluginCallbackCustomFunctionListener listener = new IPluginCallbackCustomFunctionListener() {
            @Override
            public void pluginCallbackCustomFunctionReceived(MultiHashMap<String, Object> data, int resultCode, String callId) {
                // The result code travels in the data so one queue carries both to the test
                // thread.
                data.put("resultCode", String.valueOf(resultCode));
                answers.add(data);
            }
        };
        StringBuffer callId = new StringBuffer();
        assertEquals(0, api.callCustomfunction(listener, "catalog", "echo", param, callId));
        MultiHashMap<String, Object> answer = take(answers);
        assertFalse(callId.toString().isEmpty());
        assertEquals(Arrays.asList("first", "second"), answer.getValues("key"));
        assertEquals("value", ((Map<?, ?>) answer.get("child")).get("inner"));
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) answer.get("binary"));
        assertEquals("catalog", answer.get("plugin"));
        // Host id 1 as assigned in j02.
        assertEquals("1", answer.get("hostid"));
        assertEquals("0", answer.get("resultCode"));

        // The Object cast selects the overload with an extra last argument; the answer still comes
        // to the listener.
        assertEquals(0, api.callCustomfunction(listener, "catalog", "echo", param, (Object) param));
        assertEquals("catalog", take(answers).get("plugin"));
        assertEquals(0, connector.createCustomFunctionCall(listener, "catalog", "echo", param, callId));
        assertEquals("first", take(answers).get("key"));

        final BlockingQueue<Reply> replies = new ArrayBlockingQueue<Reply>(1);
        Request request = new Request();
        request.name = "Anna";
        request.count = 1;
        // The generic listener receives the answer already converted into a Reply.
        assertEquals(0, api.callCustomfunction(new IGenericCustomfunctionCallbackListener<Reply>() {
            @Override
            public void pluginCallbackCustomFunctionReceived(Reply reply, int errorCode, String id) {
                replies.add(reply);
            }
        }, "catalog", "greet", request, (StringBuffer) null));
        Reply reply = take(replies);
        assertEquals("hello Anna", reply.text);
        assertEquals(2, reply.count);

        MultiHashMap<String, Object> out = new MultiHashMap<String, Object>();
        // Synchronous: the answer is in out when the call returns, with repeated keys intact.
        assertEquals(0, connector.createCustomFunctionCallSynchron("catalog", "echo", param, out));
        assertEquals(Arrays.asList("first", "second"), out.getValues("key"));
        // Reaches Receiver.later through the state API; the queued param shows the first value of
        // key.
        assertEquals(0, connector.getStateApi().callPluginCustomFunction("catalog", "later", param));
        assertEquals("first", ((Map<?, ?>) take(Receiver.laterCalls)).get("key"));
        // A callback for a call id nobody is waiting on is refused, and such an id resolves to
        // host -1.
        assertEquals(DpReturnCode.DP_NO_PENDING_CUSTOMFUNCTIONRESULT, api.callCustomfunctionCallback("unknown call", param));
        assertEquals(-1, api.resolveHostId("unknown call"));
    }

    @Test
    public void j09ListsAndTables() throws Exception {
        IBuildApi build = connector.getBuildApi();
        // A table of two columns.
        assertEquals(0, build.tableBegin("orders", 2));
        assertEquals(0, build.tableAddRow("orders", new String[] {"a,1", "b"}));
        // A third value in a row is dropped and a null becomes an empty text, while commas,
        // semicolons, bars and percent signs survive intact.
        assertEquals(0, build.tableAddRow("orders", new String[] {"c;|%", null, "dropped"}));
        // orders is a table, so list operations on it are refused with DP_COLLECTION_WRONG_TYPE.
        assertEquals(DpReturnCode.DP_COLLECTION_WRONG_TYPE, build.listAddItem("orders", "x"));
        assertEquals(Arrays.asList("a,1", "b"), build.next("orders"));

        // set gives the whole table as text for DpCollection to parse without moving next's
        // position: after the first row from next, next still gives the second, then an empty
        // list.
        DpCollection table = new DpCollection(build.set("orders"));
        assertEquals(Arrays.asList("a,1", "b"), table.nextRow());
        assertEquals(Arrays.asList("c;|%", ""), table.nextRow());
        assertFalse(table.hasNext());
        assertEquals(Arrays.asList("c;|%", ""), build.next("orders"));
        assertTrue(build.next("orders").isEmpty());

        assertEquals(0, build.listBegin("names"));
        assertEquals(0, build.listAddItem("names", "Anna"));
        assertEquals(0, build.listAddItem("names", "Ben"));
        DpCollection list = new DpCollection(build.get("names"));
        assertEquals("Anna", list.next());
        assertEquals("Ben", list.next());
        // Per these assertions, names is no longer known after get, while orders after set still
        // is until clear removes it.
        assertEquals(DpReturnCode.DP_COLLECTION_UNKNOWN, build.clear("names"));
        assertEquals(0, build.clear("orders"));
        assertEquals(DpReturnCode.DP_COLLECTION_UNKNOWN, build.tableAddRow("orders", new String[] {"x"}));

        // A table in its text form with a header row: getColumns gives the header, nextRow only
        // the data rows.
        DpCollection headed = new DpCollection("TABLE|orders|2|3|N|item,amount;pen,1;ink,2");
        assertEquals(Arrays.asList("pen", "1"), headed.nextRow());
        assertEquals(Arrays.asList("item", "amount"), headed.getColumns());
    }

    @Test
    public void j10ShutDown() throws Exception {
        // The connector's private thread, read by reflection, must be running before shutdown.
        Field field = AbstractConnector.class.getDeclaredField("myThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(connector);
        assertTrue(thread.isAlive());

        // hostShutdown ends that thread within 5 s and leaves no init API behind.
        assertEquals(0, connector.getInitApi().hostShutdown());
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(connector.getInitApi());
    }
}
