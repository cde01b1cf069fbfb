/*
 * Starts HostProcess as a child JVM on the current classpath and writes host-action lines to its
 * standard input. Its combined standard output and error are collected into one string, and every
 * test then checks that string for substrings. The last test starts a second child against a
 * folder that holds only the wkflwapi library, with empty input, and expects a clean shutdown.
 */
package com.minetro.docportal.jdpconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Host actions through the connector's message loop, in a host process of its own that reads
 * them on its standard input, and what the stand-in logs of that run; and a host whose folder
 * lacks connectorutility, which still shuts down cleanly.
 */
public class HostProcessTest {

    private static String output;

    @BeforeClass
    public static void runHost() throws Exception {
        // Each line gives name|id|state, followed by optional fields. The input holds a Host
        // action without extras, an Invoice with amount 9, and an Order with a parent, amount 5
        // and the serialprocessing annotation.
        output = runHost(ConnectorJobsTest.STUB_FOLDER, "Host|1|new\n"
                + "Invoice|3|paid|p:amount=9\n"
                + "Order|7|open|parentname=Customer|parentid=3|p:amount=5|a:assist::serialprocessing=true\n");
    }

    private static String runHost(String folder, String hostActions) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                HostProcess.class.getName(), folder).redirectErrorStream(true).start();
        OutputStream input = process.getOutputStream();
        input.write(hostActions.getBytes("UTF-8"));
        // Closing standard input ends the child's message loop, which lets it reach hostShutdown
        // and exit.
        input.close();
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        // Draining the output before waitFor keeps the child from blocking on a full pipe.
        for (int n; (n = in.read(buffer)) > 0; ) {
            collected.write(buffer, 0, n);
        }
        assertTrue("host process did not end", process.waitFor(60, TimeUnit.SECONDS));
        String output = collected.toString("UTF-8");
        // The collected output serves as the failure message, so a nonzero exit shows what the
        // child printed.
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    private static void assertOutput(String expected) {
        assertTrue("missing '" + expected + "' in:\n" + output, output.contains(expected));
    }

    @Test
    public void hostActionsReachTheirListenersAndSerialOnesAreReleased() {
        assertOutput("all Host|1|new|||null|null");
        assertOutput("all Invoice|3|paid|||9|null");
        assertOutput("all Order|7|open|Customer|3|5|true");
        // The Order action reaches both the catch-all listener and the one filtered to Order.
        assertOutput("order Order|7|open|Customer|3|5|true");
        // The late listener joined during the Host action, so the Invoice action is the first one
        // it prints.
        assertOutput("late Invoice|3|paid|||9|null");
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

    @Test
    public void aFailingSerialCustomfunctionIsReleased() {
        // Only text before the loop's first read counts, so the release must come from the
        // synchronous call made at startup.
        String beforeLoop = output.substring(0, output.indexOf("wkflwapi stand-in: message loop reads"));
        assertTrue(beforeLoop, beforeLoop.contains("wkflwapi stand-in: serial processing released"));
    }

    @Test
    public void aHostWithoutTheUtilityLibraryShutsDown() throws Exception {
        File folder = new File(ConnectorJobsTest.STUB_FOLDER + "-without-utility");
        // A sibling of the stub folder that holds only the copied wkflwapi library; the copy is
        // replaced on every run.
        folder.mkdirs();
        Files.copy(new File(ConnectorJobsTest.STUB_FOLDER, "libwkflwapi.so").toPath(), new File(folder, "libwkflwapi.so").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // With empty input, the message loop ends at once.
        assertTrue(runHost(folder.getPath(), "").contains("wkflwapi stand-in: host shut down"));
    }
}
