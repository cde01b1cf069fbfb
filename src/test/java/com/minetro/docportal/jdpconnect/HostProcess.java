/*
 * Runs a connector in a JVM of its own, with its library folder taken from the first argument, and
 * hands control to the message loop until standard input ends. Every host-action listener prints
 * one line built by describe, and the parent test searches the combined output for those lines.
 * Listeners and the annotated Serial instance are registered before init.done(), and the two
 * method-based customfunctions after it. The failing call runs before enterMsgLoop, so its effects
 * show up before any loop output.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;
import com.cgm.cgmassist.common.SerialProcessing;

import java.util.Map;

/**
 * A host in a process of its own, for HostProcessTest: it serves serial customfunctions and
 * calls a failing one, prints the host actions that its listeners get (one listener joins
 * on the first), and runs the connector's message loop on standard input until it ends.
 */
public final class HostProcess {

    public static class Serial {
        @SerialProcessing
        public Map<String, Object> before(Map<String, Object> param) {
            return param;
        }

        public static Map<String, Object> after(Map<String, Object> param) {
            return param;
        }

        public static Map<String, Object> broken(Map<String, Object> param) {
            throw new IllegalStateException("broken");
        }
    }

    /**
     * Joins the listener tag and the object's fields with "|". For the Host action, which has no
     * parent, property or annotation, the test expects "all Host|1|new|||null|null".
     */
    private static String describe(String listener, ObjectstateObject o) {
        return listener + " " + o.getObjectName() + "|" + o.getObjectId() + "|" + o.getObjectState() + "|"
                + o.getParentObjectName() + "|" + o.getParentObjectId() + "|" + o.getObjectPropertyValue("amount")
                + "|" + o.getObjectAnnotationValue("assist::serialprocessing");
    }

    public static void main(String[] args) throws Exception {
        final IConnector connector = ConnectorFactory.createConnector(args[0]);
        IInitApi init = connector.getInitApi();
        init.start("host-process");
        init.setSupportedHostactionObject("Order");
        final IHostActionListener late = new IHostActionListener() {
            @Override
            public void hostActionReceived(ObjectstateObject o) {
                System.out.println(describe("late", o));
            }
        };
        connector.addHostActionListener(new IHostActionListener() {
            @Override
            public void hostActionReceived(ObjectstateObject o) {
                System.out.println(describe("all", o));
                // The late listener is only added once the first action has been handled, so it
                // does not print that first action.
                connector.addHostActionListener(late);
            }
        });
        connector.addHostActionListener(new IHostActionListener() {
            @Override
            @SerialProcessing
            public void hostActionReceived(ObjectstateObject o) {
                System.out.println(describe("order", o));
            }
        }, "Order");
        connector.getCustomfunctionApi().addCustomfunction(new Serial());
        init.done();
        connector.getCustomfunctionApi().addCustomfunction("after", null, Serial.class.getMethod("after", Map.class), true);
        connector.getCustomfunctionApi().addCustomfunction("broken", null, Serial.class.getMethod("broken", Map.class), true);
        // Calls the throwing customfunction synchronously at startup; the test checks that serial
        // processing is released before the loop starts reading.
        connector.getCustomfunctionApi().callCustomFunctionSynchron("host", "broken", null, new MultiHashMap<String, Object>());
        // Blocks here reading host actions from standard input, and returns once the parent closes
        // that stream.
        init.enterMsgLoop();
        init.hostShutdown();
        // The test asserts exit code 0.
        System.exit(0);
    }
}
