/*
 * Stand-in for jlptport, the native part of the parallel-port driver library. It is empty: the
 * stand-in class ch.aplu.util.LptPort does its work in Java, and this library only lets
 * System.loadLibrary("jlptport") succeed on a machine without a parallel port.
 */
