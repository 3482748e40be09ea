/*
 * Base class whose empty setUp and tearDown hooks Runner calls around each benchmark method
 * invocation.
 */
package com.gallerel.thrifty.benchmark;

import java.lang.reflect.Method;

public abstract class Benchmark {
    public void setUp(Method upcoming_method) { }
    public void tearDown(Method completed_method) { }
}
