/*
 * Prints warning and info messages to standard output, prefixed W/ or I/.
 */
package com.mitalor.reader.util;

/**
 *  日志
 */
public class LLLog {

    public static void w(String msg) {
        System.out.println("W/" + msg);
    }

    public static void i(String msg) {
        System.out.println("I/" + msg);
    }
}
