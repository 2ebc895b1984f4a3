/*
 * Checks StackTraceReducer on a two-level exception chain whose frames are set by hand, so the
 * expected text is fixed and does not depend on where the test runs.
 */
package com.elvito.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StackTraceReducerTest {

    @Test
    public void keepsOnlyKeywordFramesAndCauses() {
        Exception cause = new IllegalStateException("inner");
        cause.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.okk.Repo", "load", "Repo.java", 7),
                new StackTraceElement("java.lang.Thread", "run", "Thread.java", 1)});
        Exception e = new RuntimeException("outer", cause);
        e.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("okhttp3.Call", "execute", "Call.java", 3),
                new StackTraceElement("com.okk.Service", "ask", "Service.java", 42)});

        // "om.okk" matches both com.okk frames as a substring, so okhttp3.Call and
        // java.lang.Thread are dropped. Both exception lines stay, and the cause's line is
        // prefixed with "Caused by: ".
        assertEquals("java.lang.RuntimeException: outer\n"
                        + "\tat com.okk.Service.ask(Service.java:42)\n"
                        + "Caused by: java.lang.IllegalStateException: inner\n"
                        + "\tat com.okk.Repo.load(Repo.java:7)\n",
                StackTraceReducer.getMessage(e, "om.okk"));
    }
}
