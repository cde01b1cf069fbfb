package com.minetro.docportal.jdpconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Host actions through the connector's message loop, in a host process of its own that reads
 * them on its standard input, and what the stand-in logs of that run.
 */
public class HostProcessTest {

    private static String output;

    @BeforeClass
    public static void runHost() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                HostProcess.class.getName(), ConnectorJobsTest.STUB_FOLDER).redirectErrorStream(true).start();
        OutputStream input = process.getOutputStream();
        input.write(("Host|1|new\n"
                + "Invoice|3|paid|p:amount=9\n"
                + "Order|7|open|parentname=Customer|parentid=3|p:amount=5|a:assist::serialprocessing=true\n").getBytes("UTF-8"));
        input.close();
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            collected.write(buffer, 0, n);
        }
        assertTrue("host process did not end", process.waitFor(60, TimeUnit.SECONDS));
        output = collected.toString("UTF-8");
    }

    private static void assertOutput(String expected) {
        assertTrue("missing '" + expected + "' in:\n" + output, output.contains(expected));
    }

    @Test
    public void hostActionsReachTheirListenersAndSerialOnesAreReleased() {
        assertOutput("all Host|1|new|||null|null");
        assertOutput("all Invoice|3|paid|||9|null");
        assertOutput("all Order|7|open|Customer|3|5|true");
        assertOutput("order Order|7|open|Customer|3|5|true");
        assertFalse(output, output.contains("order Invoice"));
        assertOutput("wkflwapi stand-in: object state ConnectorWrapper|1|Open|parentname=|parentid=|p:builddatetime=2022/07/28 16:09:31|p:revision=23347");
        assertOutput("wkflwapi stand-in: host action 3 released");
    }

    @Test
    public void doneHandsTheFlagsAndHostApiToTheConnector() {
        assertOutput("wkflwapi stand-in: flags " + DpInitFlags.FLAG_CUSTOM_ALL_AT_ONCE);
        assertOutput("wkflwapi stand-in: host API set");
    }

    @Test
    public void serialCustomfunctionsAreMadeKnownToTheServer() {
        assertOutput("wkflwapi stand-in: host information serialcustomfunction=before");
        assertOutput("wkflwapi stand-in: serial customfunction registered: after");
    }
}
