/*
 * Builds a short text from a throwable and each of its causes in turn, keeping only the stack
 * frames whose class name contains the keyword. Frames from other classes are dropped without any
 * count or marker.
 */
package com.elvito.tool;

/**
 * Reduces a stack trace to the frames whose class name holds a keyword.
 */
public class StackTraceReducer {

    /**
     * The exception's own line, then its frames whose class name contains the keyword, each as
     * "\tat frame"; then the same for each cause, its line starting "Caused by: ".
     */
    public static String getMessage(Throwable e, String keyword) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e) {
                sb.append("Caused by: ");
            }
            sb.append(t).append('\n');
            for (StackTraceElement frame : t.getStackTrace()) {
                // The match is a case-sensitive substring test, so "om.okk" also matches
                // "com.okk.Service".
                if (frame.getClassName().contains(keyword)) {
                    sb.append("\tat ").append(frame).append('\n');
                }
            }
        }
        return sb.toString();
    }
}
