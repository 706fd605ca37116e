package com.garribex.types.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Timing and counting probes, printed to stdout. Callers only call these while their
 * Constant.PROFILING_* flag is on.
 * A clock measures the steps of one job; an accumulation clock sums the time spent inside a
 * piece of code entered many times; the counter counts events of one pass.
 */
public final class Profiling {
    /** Counter the caller resets, increments and then shows with displayCounter. */
    public static final AtomicInteger counter = new AtomicInteger();

    /**
     * Set when the class loads, so lines printed before startTimer still carry a time.
     */
    private static volatile long timerStart = System.nanoTime();
    /** Per clock: start time and time of the last step. */
    private static final Map<String, long[]> clocks = new ConcurrentHashMap<>();
    /**
     * AtomicLong so that several threads can add to one clock at once.
     */
    private static final Map<String, AtomicLong> accumulations = new ConcurrentHashMap<>();
    /** Entry time of an accumulation clock, per clock and thread. */
    private static final Map<String, Long> entries = new ConcurrentHashMap<>();

    private Profiling() {
    }

    /** Starts the global timer that each printed line also reports. */
    public static void startTimer() {
        timerStart = System.nanoTime();
        print("Timer started");
    }

    /** Starts (or restarts) the named clock. */
    public static void startClock(String name) {
        long now = System.nanoTime();
        // Index 0 holds the start, index 1 the last step; both equal at first.
        clocks.put(name, new long[]{now, now});
        print(name + " started");
    }

    /** Prints the time of a step of the named clock: since its start and since its last step. */
    public static void getClock(String name, String step) {
        long now = System.nanoTime();
        // A clock never started begins here, so its first step prints 0 and 0.
        long[] clock = clocks.computeIfAbsent(name, k -> new long[]{now, now});
        long last;
        // Locked so that concurrent steps each read and replace the last step as one move.
        synchronized (clock) {
            last = clock[1];
            clock[1] = now;
        }
        print(name + " - " + step + " : " + ms(now - clock[0]) + " ms (step " + ms(now - last) + " ms)");
    }

    /** Resets the named accumulation clock to zero. */
    public static void startAccumulationClock(String name) {
        // Replaces the total; entries still pending are kept and added on exit.
        accumulations.put(name, new AtomicLong());
    }

    /** Marks the entry of the current thread into the code the clock measures. */
    public static void accumulationInClock(String name) {
        // Keyed per thread, so threads time themselves apart; a second entry before exit
        // overwrites the first.
        entries.put(key(name), System.nanoTime());
    }

    /** Adds the time since the current thread's entry to the named accumulation clock. */
    public static void accumulationOutClock(String name) {
        // An exit without an entry adds nothing.
        Long entry = entries.remove(key(name));
        if (entry != null) {
            // Works without startAccumulationClock too, starting the total at zero.
            accumulations.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(System.nanoTime() - entry);
        }
    }

    /** Prints the total time accumulated by the named clock. */
    public static void readAccumulationClock(String name, String message) {
        AtomicLong total = accumulations.get(name);
        // A clock with no total prints 0.
        print(name + " accumulated " + message + " : " + ms(total == null ? 0 : total.get()) + " ms");
    }

    /** Prints the counter's value. */
    public static void displayCounter(String message) {
        print(message + " : " + counter.get());
    }

    private static String key(String name) {
        // For example "load@12" for thread 12.
        return name + "@" + Thread.currentThread().getId();
    }

    private static String ms(long nanos) {
        // Nanoseconds to milliseconds with 3 decimals: 1234567 gives "1.235", in the default
        // locale's format.
        return String.format("%.3f", nanos / 1e6);
    }

    private static void print(String text) {
        // Every line carries the time since startTimer, or since the class loaded.
        System.out.println("[PROFILING " + ms(System.nanoTime() - timerStart) + " ms] " + text);
    }
}
