/*
 * Tests Runner three ways: through main in-process with System.out and System.err captured,
 * through a child JVM for error paths that end the process, and through runBenchmarks directly.
 * The nested benchmark classes are fixtures. Sample counts lifecycle calls in static fields that
 * each test resets before use, and Failing, Hidden and Growing each trigger one specific runner
 * path.
 */
package com.gallerel.thrifty.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class RunnerTest {
    /**
     * Holds one measurable method, one that throws UnsupportedOperationException (reported as
     * skipped), and one with a parameter (warned about and skipped).
     */
    public static class Sample extends Benchmark {
        /**
         * The counters are static, so the test can read them without access to whichever instance
         * the runner used.
         */
        static int set_ups;
        static int tear_downs;

        public void setUp(Method upcoming_method) {
            set_ups++;
        }

        public void tearDown(Method completed_method) {
            tear_downs++;
        }

        public void testWork() {
            Arrays.sort(new int[] { 3, 1, 2 });
        }

        public void testUnsupported() {
            throw new UnsupportedOperationException();
        }

        public void testWithArg(int value) {
        }
    }

    public static class Failing extends Benchmark {
        public void testFail() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Package-private so that Runner rejects it as not public.
     */
    static class Hidden extends Benchmark {
    }

    public static class Growing extends Benchmark {
        /**
         * Static so the array stays reachable after testGrow returns and is still counted when
         * memory is measured afterward.
         */
        static byte[] kept;

        /** Keeps an array as large as the heap now is, so the heap must grow to hold it. */
        public void testGrow() {
            kept = new byte[(int)Runtime.getRuntime().totalMemory()];
        }
    }

    @Test
    public void printsUsageWithoutArguments() throws Exception {
        String[] output = runMain();
        // Only the presence of each default is checked, not which option it belongs to.
        assertTrue(output[0].startsWith("Usage: Runner [-w <warmup_count>] [-wp <warmup_pause>] "+
                "[-i <iterations>] [-o <output_file>] <class1> [...]"));
        assertTrue(output[0].contains("(default=5)"));
        assertTrue(output[0].contains("(default=1500)"));
        assertTrue(output[0].contains("(default=10)"));
    }

    @Test
    public void commandLineRunPrintsRowsAndWritesCsv() throws Exception {
        File csv = File.createTempFile("results", ".csv");
        csv.deleteOnExit();
        // The counters are reset because the other tests in this class also run Sample, and JUnit
        // does not fix the order of tests.
        Sample.set_ups = 0;
        Sample.tear_downs = 0;

        // One warmup, no pause and three iterations keep the run short while still exercising
        // every option.
        String[] output = runMain("-w", "1", "-wp", "0", "-i", "3", "-o", csv.getPath(),
                Sample.class.getName());

        String out = output[0];
        assertTrue(out.contains("  Warmup Iterations: 1\n  Warmup Pause: 0\n  Iterations: 3\n"));
        assertTrue(out.contains("Running "+Sample.class.getName()+" benchmarks...\n"));
        // The method name drops its "test" prefix and is padded to a 30-character column ("Work"
        // plus 26 spaces), followed by two "x / y" pairs and a GC count and time. Passing out as
        // the message shows the full output when the match fails.
        assertTrue(out, Pattern.compile(
                "\n  Work {26}\\s*\\S+ / \\S+\\s+\\S+ / \\S+\\s+\\d+ GCs @ \\d+ ms\n")
                .matcher(out).find());
        assertTrue(out.contains("\n  Unsupported                   "+
                "-- Skipped: not supported --\n"));
        assertTrue(output[1].contains("Warning: Method testWithArg takes parameters in benchmark "+
                "class: "+Sample.class.getName()+". The method will be skipped."));
        // testWork: one warmup and three measured calls; testUnsupported: one setUp, no tearDown.
        assertEquals(5, Sample.set_ups);
        assertEquals(4, Sample.tear_downs);

        List<String> rows = Files.readAllLines(csv.toPath());
        // The file holds the header plus rows for testWork and testUnsupported only, because
        // testWithArg gets no row.
        assertEquals(3, rows.size());
        assertEquals("Class,Method,Time Mean (ns),Time Std Dev (ns),Memory Diff Mean,"+
                "Memory Diff Std Dev,GC Time,GC Count", rows.get(0));
        // A skipped method is still written, with every statistic zero.
        assertTrue(rows.contains("Sample,testUnsupported,0,0.0,0,0.0,0,0"));
        // Either data row may come first, since Class.getMethods returns methods in no fixed
        // order.
        assertTrue(rows.get(1).startsWith("Sample,testWork,")
                || rows.get(2).startsWith("Sample,testWork,"));
    }

    @Test
    public void errorsEndTheProcess() throws Exception {
        assertTrue(runChild("-x").contains("Unknown option: -x"));
        assertTrue(runChild("no.such.Bench").contains("Unable to find class: no.such.Bench"));
        // String exists but is not a Benchmark, so it draws a warning, and the now-empty class
        // list then draws the fatal error.
        String output = runChild("java.lang.String");
        assertTrue(output.contains("Warning: Class does not extend "+Benchmark.class.getName()+
                " and will be skipped: java.lang.String"));
        assertTrue(output.contains("No suitable benchmark classes found."));
        assertTrue(runChild(Hidden.class.getName()).contains("Benchmark class is not public: "+
                Hidden.class.getName()));
        output = runChild("-w", "1", "-wp", "0", Failing.class.getName());
        // The error line carries the exception's toString, which is its class name and message.
        assertTrue(output.contains("Error: java.lang.IllegalStateException: boom"));
        assertTrue(output.contains("Error encountered while running benchmarks. Halting."));
    }

    @Test
    public void runBenchmarksReturnsOneResultPerTestMethod() {
        BenchmarkInfo[] results = Runner.runBenchmarks(Sample.class, 1, 0, 2);

        List<String> expected = new ArrayList<String>();
        // The expected names use the same filter (a "test" prefix and no parameters) in getMethods
        // order, so the comparison also checks that results keep that order.
        for (Method method : Sample.class.getMethods()) {
            if (method.getName().startsWith("test") && method.getParameterTypes().length == 0) {
                expected.add(method.getName());
            }
        }
        List<String> names = new ArrayList<String>();
        for (BenchmarkInfo result : results) {
            names.add(result.getMethod().getName());
            if (result.getMethod().getName().equals("testWork")) {
                assertTrue(result.getRunTimeMean() > 0);
            }
        }
        assertEquals(expected, names);

        // The kept array is counted in full though the heap grew during the call.
        BenchmarkInfo grow = Runner.runBenchmarks(Growing.class, 0, 0, 1)[0];
        assertTrue(grow.getMemDiffMean() >= Growing.kept.length);
        // Releases the heap-sized array so later tests do not run with it still held.
        Growing.kept = null;
    }

    /**
     * Swaps both System streams for UTF-8 buffers and restores them in finally, so an exception
     * from main cannot leave JUnit writing into the buffers. Returns stdout then stderr.
     */
    private static String[] runMain(String... args) throws Exception {
        PrintStream original_out = System.out;
        PrintStream original_err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            Runner.main(args);
        } finally {
            System.setOut(original_out);
            System.setErr(original_err);
        }
        return new String[] { out.toString("UTF-8"), err.toString("UTF-8") };
    }

    /**
     * Runs Runner in a child JVM, since its errors call System.exit(-1), and returns what it
     * printed on both streams.
     */
    private static String runChild(String... args) throws Exception {
        // Uses the same java binary and classpath so that the child can load Runner and these
        // nested fixture classes.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
                "-cp", System.getProperty("java.class.path"), Runner.class.getName()));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("runner", ".txt");
        output.deleteOnExit();
        // Merging stderr into one file lets callers search a single string for warnings and
        // errors. Writing to a file rather than a pipe keeps the child from blocking on a full
        // pipe buffer.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(output).start();
        // System.exit(-1) shows up as 255 on POSIX systems, because only the low 8 bits of the
        // status survive.
        assertEquals(255, process.waitFor());
        return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }
}
