package com.talrinix.sdk.utils;

/**
 * File and method names of the code that calls these methods, read from the stack.
 */
public class CodeAttributes {
    public static String getFileName() {
        return caller().getFileName();
    }

    public static String getMethodName() {
        return caller().getMethodName();
    }

    private static StackTraceElement caller() {
        // 0: caller(), 1: getFileName or getMethodName, 2: their caller
        return new Throwable().getStackTrace()[2];
    }
}
