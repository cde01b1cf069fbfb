import com.cgm.cgmassist.common.MultiHashMap;
import com.minetro.docportal.jdpconnect.ConnectorFactory;
import com.minetro.docportal.jdpconnect.IConnector;
import com.minetro.docportal.jdpconnect.IHelperApi;
import com.minetro.docportal.jdpconnect.IHostActionListener;
import com.minetro.docportal.jdpconnect.IInitApi;
import com.minetro.docportal.jdpconnect.ObjectstateObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An example host: connects, initialises itself, sends an object state and reads it back,
 * calls its own customfunction, then hands the host actions read on standard input to its listener.
 * Argument: the folder of the connector libraries (default: the stand-in that the build puts in target/native).
 */
public class ExampleHost {

    /** The customfunctions of this host. */
    public static class Greeter {
        public Map<String, Object> greet(Map<String, Object> param) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("greeting", "Hello, " + param.get("name") + "!");
            return answer;
        }
    }

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        IConnector connector = ConnectorFactory.createConnector(args.length > 0 ? args[0] : "target/native");
        IHelperApi helper = connector.getHelperApi();
        System.out.println("connector build: " + helper.getConnectorBuildTime() + ", revision " + helper.getConnectorBuildRevision());
        System.out.println("registry paths: binary '" + connector.getRegistryBinaryPath() + "', globalfix '" + connector.getRegistryGlobalfixPath()
                + "', globalvar '" + connector.getRegistryGlobalvarPath() + "', local '" + connector.getRegistryLocalPath() + "'");

        IInitApi init = connector.getInitApi();
        init.start("example-workstation");
        init.setHostinformation("name", "ExampleHost");
        init.setSupportedHostactionObject("Host");
        init.setSupportedHostactionObject("Order");
        connector.addHostActionListener(new IHostActionListener() {
            @Override
            public void hostActionReceived(ObjectstateObject o) {
                System.out.print("host action: " + o);
            }
        });
        connector.getCustomfunctionApi().addCustomfunction(new Greeter());
        init.done();

        ObjectstateObject order = new ObjectstateObject("8", "Order", "open", "Customer", "3");
        order.addProperty("amount", "12.50");
        order.addAnnotation("note", "sent by ExampleHost");
        connector.getStateApi().sendObjectState(order);
        System.out.print("read back: " + connector.getPluginUtilities().getServerPlugin().getObject("Order", "8", null));

        Map<String, Object> param = new HashMap<>();
        param.put("name", "DocPortal");
        MultiHashMap<String, Object> answer = new MultiHashMap<>();
        int error = connector.getCustomfunctionApi().callCustomFunctionSynchron("ExampleHost", "greet", param, answer);
        System.out.println("customfunction greet answered " + answer.get("greeting") + " (error " + error + ")");

        init.enterMsgLoop();
        // the connector's thread hands host actions to the listeners: give it a moment for the last ones
        Thread.sleep(500);
        init.hostShutdown();
        System.exit(0);
    }
}
