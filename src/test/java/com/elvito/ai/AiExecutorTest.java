/*
 * Checks AiExecutor and its twin AiExecuter against a local HTTP stub of the DashScope generation
 * endpoint. The stub answers with the model name and each message it received, as "role: content".
 * Comparing that echoed text tests which messages the client sends and in what order. The stub
 * starts once per class on a free port. printedBy captures standard output for the main methods
 * and for the error path.
 */
package com.elvito.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dashscope.utils.Constants;
import com.sun.net.httpserver.HttpServer;
import dashscope.DashScopeStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AiExecutorTest {
    private static final String MODEL = "qwen2-72b-instruct";
    private static HttpServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = DashScopeStub.start(0);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    @Before
    public void pointAtStub() {
        // Constants.baseHttpApiUrl is a static field shared by the whole SDK. The failure test
        // repoints it at a dead port, so without this reset that change would leak into later
        // tests.
        Constants.baseHttpApiUrl = "http://127.0.0.1:" + stub.getAddress().getPort() + "/api/v1/";
    }

    private static String printedBy(Runnable run) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    public void askSendsOneUserMessage() {
        assertEquals(MODEL + " | user: hi", AiExecutor.ask("hi"));
    }

    @Test
    public void askWithSystemPromptSendsItFirstUnlessBlank() {
        assertEquals(MODEL + " | system: be brief | user: hi", AiExecutor.ask("be brief", "hi"));
        // A system prompt of only a space is left out rather than sent as an empty system message.
        assertEquals(MODEL + " | user: hi", AiExecutor.ask(" ", "hi"));
    }

    @Test
    public void askWithConversationAlternatesRoles() {
        assertEquals(MODEL + " | system: s | user: a | assistant: b | user: c",
                AiExecutor.ask("s", Arrays.asList("a", "b", "c")));
    }

    @Test
    public void askWithEvenConversationThrows() {
        try {
            AiExecutor.ask("s", Arrays.asList("a", "b"));
            // fail() throws AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it and a missing exception still fails the test.
            fail();
        } catch (RuntimeException e) {
            assertEquals("prompt必须是单数", e.getMessage());
        }
    }

    @Test
    public void mainOfEachTwinPrintsTheAnswer() {
        String expected = MODEL + " | user: 床前明月光是谁的诗";
        assertEquals(expected, printedBy(() -> AiExecutor.main(new String[0])).trim());
        assertEquals(expected, printedBy(() -> AiExecuter.main(new String[0])).trim());
    }

    @Test
    public void failedCallGivesNullAndAiExecuterPrintsReducedTrace() throws Exception {
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the following calls fail with a connection error.
        try (ServerSocket socket = new ServerSocket(0)) {
            Constants.baseHttpApiUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1/";
        }
        assertNull(AiExecutor.ask("hi"));
        String[] answer = new String[1];
        String printed = printedBy(() -> answer[0] = AiExecuter.ask("hi"));
        assertNull(answer[0]);
        assertTrue(printed, printed.contains("Exception"));
        // The printed text must name an exception but list no "\tat" frame lines.
        assertFalse(printed, printed.contains("\tat "));
    }
}
