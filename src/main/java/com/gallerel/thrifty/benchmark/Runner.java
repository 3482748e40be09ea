/*
 * Command-line and programmatic driver that loads benchmark classes, instantiates each one once,
 * and measures every public no-argument method whose name starts with "test". For each method it
 * makes untimed warmup calls and pauses. It then runs measured iterations that each request a
 * collection, record elapsed nanoseconds and the change in used heap, and add up collector counts
 * and times from the GC MXBeans into that method's BenchmarkInfo. Static code parses arguments,
 * builds ClassInfo objects through createInfo, creates a Runner holding the settings for one run,
 * calls run, and can write the results as CSV. The console gets one aligned row per method: time
 * mean / std dev, memory mean / std dev, then GC totals.
 */
package com.gallerel.thrifty.benchmark;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class Runner {
    /**
     * Widths in characters. A time or memory string longer than its width is printed in full,
     * while a method name is cut to its width.
     */
    private static final int METHOD_COLUMN_LENGTH = 30;
    private static final int TIME_COLUMN_LENGTH = 7;
    private static final int MEM_COLUMN_LENGTH = 7;

    /**
     * Gives one decimal place, so 1.5 formats as "1.5" and 2 as "2.0"; printMemColumn reuses it
     * for memory values.
     */
    private static final NumberFormat TIME_FORMATTER = new DecimalFormat(
            "0.0");

    private final ClassInfo[] benchmark_classes;
    private final int warmup_iterations;
    /**
     * Milliseconds, passed to Thread.sleep after the warmup calls.
     */
    private final long warmup_pause;
    private final int iterations;
    private final File output_file;
    private final Runtime runtime;
    private final MemoryMXBean mem_bean;
    /**
     * Snapshot of the collector beans taken at construction; counts and times are summed across
     * all of them.
     */
    private final GarbageCollectorMXBean[] gc_beans;

    /**
     * Options and class names may be mixed. Each class is loaded and its ClassInfo built as soon
     * as it is seen, so its result arrays take the iteration count in effect at that point, while
     * the Runner receives the final value of every option.
     */
    public static void main(String[] args) {
        int warmup_iterations = 5;
        long warmup_pause = 1500;
        int iterations = 10;
        File output_file = null;

        // With no arguments, print usage showing the defaults and return with normal status.
        if (args.length == 0) {
            System.out.println("Usage: Runner [-w <warmup_count>] "+
                    "[-wp <warmup_pause>] [-i <iterations>] [-o <output_file>] "+
                    "<class1> [...]");
            System.out.println("   -w   Number of warmup iterations "+
                    "(default="+warmup_iterations+")");
            System.out.println("   -wp  Time (ms) to wait after warmup before "+
                    "running actual iterations (default="+warmup_pause+")");
            System.out.println("   -i   Number of test iterations "+
                    "(default="+iterations+")");
            System.out.println("   -o   Location of output file "+
                    "(default=none)");
            return;
        }

        List<ClassInfo> classes = new ArrayList<ClassInfo>();

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            // Each option takes the next argument as its value. An option given last with no value
            // makes args[i+1] throw ArrayIndexOutOfBoundsException, and a non-numeric value makes
            // the parse call throw NumberFormatException.
            if (arg.startsWith("-")) {
                if (arg.equals("-w")) {
                    warmup_iterations = Integer.parseInt(args[i+1]);
                    i++;
                } else if (arg.equals("-wp")) {
                    warmup_pause = Long.parseLong(args[i+1]);
                    i++;
                } else if (arg.equals("-i")) {
                    iterations = Integer.parseInt(args[i+1]);
                    i++;
                } else if (arg.equals("-o")) {
                    output_file = new File(args[i+1]);
                    i++;
                } else {
                    System.err.println("Unknown option: "+arg);
                    System.exit(-1);
                    return;
                }
            } else {
                Class clazz;
                try {
                    // Needs the fully qualified binary name; a nested class is written as
                    // Outer$Inner.
                    clazz = Class.forName(arg);
                } catch(ClassNotFoundException e) {
                    System.err.println("Unable to find class: "+arg);
                    System.exit(-1);
                    // The compiler sees System.exit as an ordinary call, so this return is what
                    // keeps clazz definitely assigned below.
                    return;
                }

                // A non-Benchmark class only triggers a warning instead of stopping the run. This
                // filter matters because runClass casts every instance to Benchmark.
                if (!Benchmark.class.isAssignableFrom(clazz)) {
                    System.err.println("Warning: Class does not extend "+
                            Benchmark.class.getName()+" and will be skipped: "+
                            arg);
                } else {
                    ClassInfo info = createInfo(clazz, iterations);
                    // createInfo prints its own reason and returns null when the class is not
                    // public or cannot be instantiated.
                    if (info != null) {
                        classes.add(info);
                    }
                }
            }
        }

        if (classes.isEmpty()) {
            System.err.println("No suitable benchmark classes found.");
            System.exit(-1);
            return;
        }

        OperatingSystemMXBean os_bean =
                ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean runtime_bean = ManagementFactory.getRuntimeMXBean();

        System.out.println("Run Settings:");
        System.out.println("  Warmup Iterations: "+warmup_iterations);
        System.out.println("  Warmup Pause: "+warmup_pause);
        System.out.println("  Iterations: "+iterations);
        System.out.println("OS: "+os_bean.getName()+' '+os_bean.getVersion());
        System.out.println("  Arch: "+os_bean.getArch());
        System.out.println("  Processors: "+os_bean.getAvailableProcessors());
        // Negative on platforms that cannot report a load average.
        System.out.println("  Load Before Run: "+os_bean.getSystemLoadAverage());
        System.out.println("JVM: "+runtime_bean.getVmVendor()+' '+
                runtime_bean.getVmName()+' '+runtime_bean.getVmVersion());
        System.out.println("Runtime: "+runtime_bean.getName());
        System.out.println("---------------------------------------------------------");
        System.out.println();

        runBenchmarks(classes.toArray(new ClassInfo[classes.size()]),
                warmup_iterations, warmup_pause, iterations, output_file);

        System.out.println();
        System.out.println("---------------------------------------------------------");
        System.out.println("Load After Run: "+os_bean.getSystemLoadAverage());
        
    }

    /**
     * Programmatic entry point: runs a single class with no output file and returns its per-method
     * results, or none when the class is not public or cannot be instantiated.
     */
    public static BenchmarkInfo[] runBenchmarks(Class clazz,
            int warmup_iterations, long warmup_pause, int iterations)
    {
        ClassInfo info = createInfo(clazz, iterations);
        if (info == null) {
            // An empty array rather than null, so callers can loop over the result without a
            // check.
            return new BenchmarkInfo[0];
        }
        runBenchmarks(new ClassInfo[] { info }, warmup_iterations,
                warmup_pause, iterations, null);
        // These are the same BenchmarkInfo objects runMethod filled in.
        return info.getBenchmarks();
    }

    private static void runBenchmarks(ClassInfo[] class_infos,
            int warmup_iterations, long warmup_pause, int iterations,
            File output_file)
    {
        // A fresh Runner per call, so its settings and bean snapshot belong to this run only.
        Runner runner = new Runner(class_infos, warmup_iterations,
                warmup_pause, iterations, output_file);
        // Requests a collection before any benchmark runs, so garbage left over from parsing and
        // instantiation is less likely to be collected during the first measurements.
        System.gc();
        runner.run();
        // A write failure is reported but not rethrown, so the console results already printed
        // still stand.
        if (output_file != null) {
            try {
                writeOutputFile(output_file, class_infos);
            } catch(IOException ex) {
                System.err.println("Unable to write to "+output_file+
                        ": "+ex);
                ex.printStackTrace();
            }
        }        
    }

    private static void writeOutputFile(File output_file, ClassInfo[] class_infos)
            throws IOException
    {
        FileWriter fout = null;
        PrintWriter out = null;
        try {
            // Passing false truncates any existing file instead of appending to it.
            fout = new FileWriter(output_file, false);
            out = new PrintWriter(fout);

            out.println("Class,Method,Time Mean (ns),Time Std Dev (ns),"+
                    "Memory Diff Mean,Memory Diff Std Dev,GC Time,GC Count");

            for (ClassInfo class_info : class_infos) {
                Class benchmark_class = class_info.getBenchmarkClass();

                for (BenchmarkInfo benchmark : class_info.getBenchmarks()) {
                    // getSimpleName drops the package, so classes with the same simple name in
                    // different packages share one Class value in the CSV.
                    out.print(benchmark_class.getSimpleName());
                    out.print(',');
                    out.print(benchmark.getMethod().getName());
                    out.print(',');
                    // Means are cast to long, which truncates toward zero, while standard
                    // deviations print as full doubles. GC time is in milliseconds. The column
                    // order must match the header above.
                    out.print((long)benchmark.getRunTimeMean());
                    out.print(',');
                    out.print(benchmark.getRunTimeStdDev());
                    out.print(',');
                    out.print((long)benchmark.getMemDiffMean());
                    out.print(',');
                    out.print(benchmark.getMemDiffStdDev());
                    out.print(',');
                    out.print(benchmark.getGCTime());
                    out.print(',');
                    out.println(benchmark.getGCCount());
                }
            }
        } finally {
            // Closing the PrintWriter also closes the FileWriter under it. The separate close
            // covers the case where the PrintWriter was never created.
            if (out != null) {
                out.close();
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch(IOException ex) {
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ClassInfo createInfo(Class clazz, int iterations) {
        if (!Modifier.isPublic(clazz.getModifiers())) {
            System.err.println("Benchmark class is not public: "+
                    clazz.getName());
            return null;
        }

        Object instance;
        try {
            instance = clazz.newInstance();
        } catch(Exception ex) {
            System.err.println("Unable to instantiate benchmark class: "+
                    clazz.getName());
            return null;
        }

        List<Method> benchmark_methods = new ArrayList<Method>();
        // getMethods includes public methods inherited from superclasses and interfaces, so
        // inherited test methods run too. Its order is unspecified, so the order of output rows is
        // not fixed.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            // Only the prefix is checked, so a method named testing or testAll also qualifies.
            if (method.getName().startsWith("test")) {
                if (!Modifier.isPublic(method.getModifiers())) {
                    System.err.println("Warning: Method "+method.getName()+
                            " is not public in benchmark class: "+
                            clazz.getName()+". The method will be skipped.");
                } else if (method.getParameterTypes().length > 0) {
                    System.err.println("Warning: Method "+method.getName()+
                            " takes parameters in benchmark class: "+
                            clazz.getName()+". The method will be skipped.");
                } else {
                    benchmark_methods.add(method);
                }
            }
        }

        return new ClassInfo(clazz, instance,
                benchmark_methods.toArray(new Method[benchmark_methods.size()]),
                iterations);
    }

    private Runner(ClassInfo[] benchmark_classes, int warmup_iterations,
            long warmup_pause, int iterations, File output_file)
    {
        this.benchmark_classes = benchmark_classes;
        this.warmup_iterations = warmup_iterations;
        this.warmup_pause = warmup_pause;
        this.iterations = iterations;
        this.output_file = output_file;

        runtime = Runtime.getRuntime();
        mem_bean = ManagementFactory.getMemoryMXBean();
        List<GarbageCollectorMXBean> gc_beans =
                ManagementFactory.getGarbageCollectorMXBeans();
        this.gc_beans = gc_beans.toArray(new GarbageCollectorMXBean[gc_beans.size()]);
    }

    /**
     * Classes run one after another in argument order, and each method runs on its class's single
     * shared instance.
     */
    private void run() {
        for (ClassInfo info : benchmark_classes) {
            runClass(info);
        }
    }

    private void runClass(ClassInfo info) {
        // Holding the System.out lock keeps the three prints together as one line against other
        // threads that print under the same lock.
        synchronized(System.out) {
            System.out.print("Running ");
            System.out.print(info.getBenchmarkClass().getName());
            System.out.println(" benchmarks...");
        }
        // main admits only Benchmark subclasses before this cast.
        Benchmark instance = (Benchmark)info.getInstance();

        for (BenchmarkInfo benchmark_info : info.getBenchmarks()) {
            runMethod(instance, benchmark_info);
        }
    }

    /**
     * Prints the name column, runs the warmups, pauses, measures, and then completes the row with
     * the time, memory and GC columns. Warmup results are never recorded.
     */
    private void runMethod(Benchmark instance, BenchmarkInfo info) {
        Method method = info.getMethod();

        System.out.print("  ");
        printMethodNameColumn(method);

        // Warmup calls are untimed. If a method throws UnsupportedOperationException here, it is
        // reported as skipped and its BenchmarkInfo keeps all-zero values, which still appear in
        // the CSV.
        for (int i = 0; i < warmup_iterations; i++) {
            instance.setUp(method);
            try {
                invokeMethod(method, instance);
            } catch(UnsupportedOperationException ex) {
                System.out.println("-- Skipped: not supported --");
                return;
            }
            instance.tearDown(method);
        }

        // A zero or negative pause skips sleeping; Thread.sleep would throw
        // IllegalArgumentException on a negative value.
        if (warmup_pause > 0) {
            try {
                Thread.sleep(warmup_pause);
            } catch(InterruptedException e) {
                System.err.println("Interrupted during warmup pause");
                // An interrupt ends the whole process with status -1.
                System.exit(-1);
            }
        }

        // These totals cover only the measured iterations, so collections during warmup are
        // excluded.
        int gc_count = 0;
        long gc_time = 0;

        for (int i = 0; i < iterations; i++) {
            instance.setUp(method);

            // Collecting after setUp and just before the baselines lowers the chance that garbage
            // from setUp or earlier iterations is collected inside the timed call, which would
            // distort both the time and the memory delta.
            runtime.gc();
            long collection_count_start = calculateCollectionCount();
            long collection_time_start = calculateCollectionTime();
            // Used heap is total minus free, so the heap growing during the call does not hide
            // what the call allocated. A collection during the call can make the delta negative.
            long used_before = runtime.totalMemory() - runtime.freeMemory();

            // Only the reflective invoke is timed, so setUp, the gc request and the bean reads
            // fall outside it, while reflection overhead falls inside.
            long start = System.nanoTime();
            invokeMethod(method, instance);
            long end = System.nanoTime();
            // Slot i is written once per iteration, so i must stay below the size this
            // BenchmarkInfo was created with.
            info.setRunTime(i, end-start);


            long used_after = runtime.totalMemory() - runtime.freeMemory();
            long collection_count_end = calculateCollectionCount();
            long collection_time_end = calculateCollectionTime();
            info.setMemDiff(i, used_after-used_before);
            // The beans report cumulative totals, so end minus start is what happened during this
            // iteration. A bean that returns -1 for an undefined value adds 0 as long as it keeps
            // returning -1.
            gc_count += (collection_count_end - collection_count_start);
            gc_time += collection_time_end - collection_time_start;

            // tearDown runs after every reading, so its work is excluded from all measurements.
            instance.tearDown(method);
        }
        info.setGCCount(gc_count);
        info.setGCTime(gc_time);

        // Means are rounded to whole nanoseconds before unit scaling; for example, 1,499,999.6 ns
        // rounds to 1,500,000 and prints as "1.5ms". The mean is right-justified and the deviation
        // left-justified, so the " / " separators line up from row to row.
        printTimeColumn(Math.round(info.getRunTimeMean()), false);
        System.out.print(" / ");
        printTimeColumn(Math.round(info.getRunTimeStdDev()), true);
        System.out.print(" ");

        printMemColumn(info.getMemDiffMean(), false);
        System.out.print(" / ");
        printMemColumn(info.getMemDiffStdDev(), true);
        System.out.print(" ");

        // Milliseconds, the unit in which GarbageCollectorMXBean reports collection time.
        System.out.print(gc_count+" GCs @ "+gc_time+" ms");
        System.out.println();
    }

    /**
     * An UnsupportedOperationException thrown by the benchmark is unwrapped from
     * InvocationTargetException and rethrown so the caller can treat the method as unsupported.
     * Any other failure, including errors from reflection itself, ends the process with status -1.
     */
    private void invokeMethod(Method method, Object instance)
        throws UnsupportedOperationException
    {
        try {
            method.invoke(instance);
        } catch(Throwable e) {
            if (e instanceof InvocationTargetException) {
                e = e.getCause();
                if (e instanceof UnsupportedOperationException) {
                    throw (UnsupportedOperationException)e;
                }
            }

            // The short message goes to standard output to finish the half-printed row; the stack
            // trace goes to standard error.
            System.out.println("Error: "+e);
            synchronized(System.out) {
                System.err.println("Error encountered while running "+
                        "benchmarks. Halting.");
                e.printStackTrace();
            }
            System.exit(-1);
        }        
    }

    /**
     * Drops a leading "test" and fits the name to exactly METHOD_COLUMN_LENGTH characters, padding
     * with spaces or cutting off the tail. For example, testParseLarge becomes "ParseLarge"
     * followed by 20 spaces.
     */
    private void printMethodNameColumn(Method method) {
        synchronized (System.out) {
            String name = method.getName();
            if (name.startsWith("test")) {
                name = name.substring(4);
            }

            if (name.length() <= METHOD_COLUMN_LENGTH) {
                System.out.print(name);
                for (int chars = name.length(); chars < METHOD_COLUMN_LENGTH; chars++) {
                    System.out.print(" ");
                }
            } else {
                int index = 0;

                while (index < METHOD_COLUMN_LENGTH) {
                    System.out.print(name.charAt(index));
                    index++;
                }
            }
        }
    }

    /**
     * Steps up a unit only while the value is strictly above 1000, so exactly 1000 ns prints
     * "1000.0ns". For example, 1,500,000 ns prints "1.5ms". Seconds are divided by 60 for minutes.
     */
    private void printTimeColumn(long time_ns, boolean left_justify) {
        String unit = "ns";

        double time = time_ns;
        if (time > 1000) {
            time /= 1000;
            unit = "µs";

            if (time > 1000) {
                time /= 1000;
                unit = "ms";

                if (time > 1000) {
                    time /= 1000;
                    unit = "s";

                    // For example, 1,200 s prints as "20.0min".
                    if (time > 1000) {
                        time /= 60;
                        unit = "min";
                    }
                }
            }
        }

        String time_string = TIME_FORMATTER.format(time)+unit;
        int length = time_string.length();

        // With padding first the value is right-justified; otherwise it is left-justified. For
        // example, "1.5ms" is 5 characters and gets two spaces.
        if (!left_justify) {
            while(length < TIME_COLUMN_LENGTH) {
                System.out.print(' ');
                length++;
            }
        }
        System.out.print(time_string);
        if (left_justify) {
            while(length < TIME_COLUMN_LENGTH) {
                System.out.print(' ');
                length++;
            }
        }
    }

    /**
     * Scales by 1000 and, unlike printTimeColumn, steps up at exactly 1000, so 1000 B prints
     * "1.0KB" and 2,500,000 B prints "2.5MB". Negative means, which occur when a collection freed
     * memory during the call, stay in bytes, so -5000 prints "-5000.0B".
     */
    private void printMemColumn(double mem_bytes, boolean left_justify) {
        String unit = "B";
        double mem = mem_bytes;

        if (mem >= 1000) {
            mem /= 1000;
            unit = "KB";

            if (mem >= 1000) {
                mem /= 1000;
                unit = "MB";

                if (mem >= 1000) {
                    mem /= 1000;
                    unit = "GB";
                }
            }
        }

        String mem_string = TIME_FORMATTER.format(mem);
        mem_string += unit;
        int length = mem_string.length();

        if (!left_justify) {
            while(length < MEM_COLUMN_LENGTH) {
                System.out.print(' ');
                length++;
            }
        }
        System.out.print(mem_string);
        if (left_justify) {
            while(length < MEM_COLUMN_LENGTH) {
                System.out.print(' ');
                length++;
            }
        }
    }

    /**
     * Sums the cumulative counts of all collector beans; only the difference between two calls
     * carries meaning.
     */
    private long calculateCollectionCount() {
        long total = 0;
        for (GarbageCollectorMXBean bean : gc_beans) {
            total += bean.getCollectionCount();
        }

        return total;
    }

    /**
     * Same as calculateCollectionCount, but for collection time in milliseconds.
     */
    private long calculateCollectionTime() {
        long total = 0;
        for (GarbageCollectorMXBean bean : gc_beans) {
            total += bean.getCollectionTime();
        }

        return total;
    }

}
