/*
 * Builds the same string of the numbers 0 to 999 in three ways: repeated concatenation, one
 * StringBuilder, and joining a filled array. Each way is a public no-argument test method that a
 * Benchmark runner can time.
 */
import com.gallerel.thrifty.benchmark.Benchmark;

/**
 * The README's example input: compares three ways of building the same string.
 */
public class StringBenchmark extends Benchmark {
    public void testConcat() {
        String s = "";
        for (int i = 0; i < 1000; i++) {
            s += i;
        }
    }

    public void testStringBuilder() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            sb.append(i);
        }
        // The result is thrown away, because building it is the work being timed.
        sb.toString();
    }

    public void testStringJoin() {
        String[] parts = new String[1000];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = String.valueOf(i);
        }
        String.join("", parts);
    }
}
