package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.SerialProcessing;

import java.util.Map;

/**
 * A host in a process of its own, for HostProcessTest: it serves serial customfunctions,
 * prints the host actions that its listeners get, and runs the connector's message loop
 * on standard input until it ends.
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
    }

    private static String describe(String listener, ObjectstateObject o) {
        return listener + " " + o.getObjectName() + "|" + o.getObjectId() + "|" + o.getObjectState() + "|"
                + o.getParentObjectName() + "|" + o.getParentObjectId() + "|" + o.getObjectPropertyValue("amount")
                + "|" + o.getObjectAnnotationValue("assist::serialprocessing");
    }

    public static void main(String[] args) throws Exception {
        IConnector connector = ConnectorFactory.createConnector(args[0]);
        IInitApi init = connector.getInitApi();
        init.start("host-process");
        init.setSupportedHostactionObject("Order");
        connector.addHostActionListener(new IHostActionListener() {
            @Override
            public void hostActionReceived(ObjectstateObject o) {
                System.out.println(describe("all", o));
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
        init.enterMsgLoop();
        init.hostShutdown();
        System.exit(0);
    }
}
