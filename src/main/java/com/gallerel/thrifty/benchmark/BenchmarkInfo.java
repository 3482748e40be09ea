/*
 * Holds the per-iteration run times and used-heap deltas for one benchmark method, along with GC
 * totals, and derives their mean and population standard deviation. Runner fills it through the
 * package-private setters, one array slot per measured iteration, and the public getters read the
 * results afterwards. Every slot is an AtomicLong created up front, so each index holds a value
 * from construction on.
 */
package com.gallerel.thrifty.benchmark;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

public class BenchmarkInfo {
    private final Method method;
    private final AtomicLong[] run_time_ns;
    private final AtomicLong[] mem_diff;
    private final AtomicLong gc_count;
    private final AtomicLong gc_time;

    /**
     * Both arrays get one slot per measured iteration, and every slot starts at 0, so any slot
     * never written counts as zero in the means. If iterations is 0, each mean divides 0.0 by 0.0
     * and returns NaN.
     */
    BenchmarkInfo(Method method, int iterations) {
        this.method = method;
        run_time_ns = new AtomicLong[iterations];
        for (int i = 0; i < run_time_ns.length; i++) {
            run_time_ns[i] = new AtomicLong();
        }
        mem_diff = new AtomicLong[iterations];
        for (int i = 0; i < mem_diff.length; i++) {
            mem_diff[i] = new AtomicLong();
        }
        gc_count = new AtomicLong();
        gc_time = new AtomicLong();
    }


    public Method getMethod() {
        return method;
    }

    void setGCCount(int count) {
        gc_count.set(count);
    }

    public int getGCCount() {
        return gc_count.intValue();
    }

    void setGCTime(long time) {
        gc_time.set(time);
    }

    public long getGCTime() {
        return gc_time.get();
    }

    void setMemDiff(int index, long diff) {
        mem_diff[index].set(diff);
    }

    public double getMemDiffMean() {
        long total = 0;
        for (int i = 0; i < mem_diff.length; i++) {
            total += mem_diff[i].get();
        }
        return (double)total / (double)mem_diff.length;
    }

    public double getMemDiffStdDev() {
        double mean = getMemDiffMean();
        double variance = 0.0d;
        for (int i = 0; i < mem_diff.length; i++) {
            variance += (mem_diff[i].get() - mean) * (mem_diff[i].get() - mean);
        }
        // Dividing by n rather than n-1 gives the population deviation. For example, samples 2 and
        // 4 have mean 3, variance (1+1)/2 = 1 and deviation 1.
        variance /= (double)mem_diff.length;
        return Math.sqrt(variance);
    }

    void setRunTime(int index, long time_ns) {
        run_time_ns[index].set(time_ns);
    }

    public double getRunTimeMean() {
        long total = 0;
        for (int i = 0; i < run_time_ns.length; i++) {
            total += run_time_ns[i].get();
        }
        return (double)total / (double)run_time_ns.length;
    }

    public double getRunTimeStdDev() {
        double mean = getRunTimeMean();
        double variance = 0.0d;
        for (int i = 0; i < run_time_ns.length; i++) {
            variance += (run_time_ns[i].get() - mean) * (run_time_ns[i].get() - mean);
        }
        variance /= (double)run_time_ns.length;
        return Math.sqrt(variance);
    }        
}
