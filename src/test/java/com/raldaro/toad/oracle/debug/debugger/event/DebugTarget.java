package com.raldaro.toad.oracle.debug.debugger.event;

/** The program that the debugger tests run in a child JVM; the tests name its line numbers. */
public class DebugTarget {
  public static void main(String[] args) {
    int count = 1;
    count = count + 1;
    System.out.println("count=" + count);
    try {
      throw new IllegalStateException("thrown");
    } catch (IllegalStateException e) {
      System.out.println("caught");
    }
  }
}
