/*
 * Checks that BenchmarkInfo turns per-iteration memory and run-time samples into a population mean
 * and standard deviation.
 */
package com.gallerel.thrifty.benchmark;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BenchmarkInfoTest {
    @Test
    public void statisticsArePopulationMeanAndStdDev() {
        BenchmarkInfo info = new BenchmarkInfo(null, 2);
        info.setMemDiff(0, 100);
        info.setMemDiff(1, 300);
        info.setRunTime(0, 10);
        info.setRunTime(1, 20);

        assertEquals(200.0, info.getMemDiffMean(), 0.0);
        // Both 100 and 300 lie 100 from the mean of 200, so sqrt((100²+100²)/2) is 100; a sample
        // formula would give about 141.
        assertEquals(100.0, info.getMemDiffStdDev(), 0.0);
        assertEquals(15.0, info.getRunTimeMean(), 0.0);
        assertEquals(5.0, info.getRunTimeStdDev(), 0.0);
    }
}
