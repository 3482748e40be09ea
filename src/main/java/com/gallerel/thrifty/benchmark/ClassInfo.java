/*
 * Binds a benchmark class to the single instance every one of its methods runs on, and to one
 * BenchmarkInfo per selected method, all sized with the same iteration count. getBenchmarks
 * returns the field itself, so anything Runner records through it is what later readers see.
 */
package com.gallerel.thrifty.benchmark;

import java.lang.reflect.Method;

class ClassInfo {
    private final Class clazz;
    private final Object instance;
    private final BenchmarkInfo[] benchmarks;

    ClassInfo(Class c, Object instance, Method[] benchmark_methods,
            int iterations)
    {
        this.clazz = c;
        this.instance = instance;
        benchmarks = new BenchmarkInfo[benchmark_methods.length];
        for (int i = 0; i < benchmarks.length; i++) {
            benchmarks[i] = new BenchmarkInfo(benchmark_methods[i],
                    iterations);
        }
    }

    public BenchmarkInfo[] getBenchmarks() {
        return benchmarks;
    }

    public Class getBenchmarkClass() {
        return clazz;
    }

    public Object getInstance() {
        return instance;
    }
}
