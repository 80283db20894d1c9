/*
 * Scores how costly a JavaScript decoding script is by compiling it and decoding a sample message
 * many times. Both are timed into a private SimpleMeterRegistry, which decodingMetrics also writes
 * into. Each profile call first runs calibrate, which measures a reference script once and keeps
 * its score. The profiled script then gets a 50-loop warm-up pass and a 200-loop measured pass,
 * with the registry cleared before each, so only the second pass feeds getScore. The result is
 * normalized against the reference score, and all of this state is static and shared between
 * calls.
 */
package com.orange.lo.decoder.js.utils;

import com.google.gson.Gson;
import com.orange.decoder.DataMessageDecoder;
import com.orange.decoder.exception.DecodingException;
import com.orange.decoder.js.JsDecoderFactory;
import com.orange.decoder.js.metrics.JsDecodingMetrics;
import com.orange.decoder.js.split.JsSplitDecoder;
import com.orange.decoder.simple.SimpleDecoder;
import com.orange.iaes.datazone.resources.ResourcesListing;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This profiling util aims at evaluating the complexity of a decoding javascript. It provides :
 * <ul>
 *     <li>a measure of the time spent to compile the script</li>
 *     <li>a measure of the time spent per decoding iteration</li>
 *     <li>the global quantity of objects used by Nashorn to store java and js contexts</li>
 * </ul>
 *
 * These metrics enable to evaluate and understand the complexity of a js script.
 * The latter must be warmup and correctly garbage collected in order to measure
 * the simplest weight possible for a script.
 *
 */

public class DecoderProfiler {

    private static final Logger log = LoggerFactory.getLogger(DecoderProfiler.class);

    /**
     * Control input resources away from the main jar.
     */
    private static final ResourcesListing INPUT_RESOURCES = new ResourcesListing("javascript/", ".input");
    private static final ResourcesListing MESSAGE_RESOURCES = new ResourcesListing("javascript/", ".message");

    /**
     * Holds every meter this class reads, so clearing it resets everything getScore reports.
     */
    private static final SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();

    /**
     * Decoding metrics shared by every profiled decoder, recorded into the profiler registry.
     */
    private static final JsDecodingMetrics decodingMetrics = new JsDecodingMetrics(meterRegistry, 8, 0,0);

    /**
     * Loop count of the measured pass, whose means make up the score.
     */
    private static final int PROFILE_LOOPS = 200;
    private static final int WARMUP_LOOPS = 50;

    /**
     * Set by the first calibrate call and reused afterwards, so every later score is normalized
     * against the same reference.
     */
    private static ProfilingScore scoreReference = null;
    /**
     * Serves both as the script path and as the resource name for the paired input and message
     * files.
     */
    private static final String REFERENCE_SCRIPT = "profiler/reference";

    @SneakyThrows
    public static SimpleDecoder buildProfiledDefaultDecoder(final String jsScript) {
        return JsDecoderFactory.buildDefaultDecoder(jsScript, decodingMetrics);
    }

    @SneakyThrows
    public static JsSplitDecoder buildProfiledSplitDecoder(final String jsScript) {
        return JsDecoderFactory.buildSplitDecoder(jsScript, decodingMetrics);
    }

    public static ProfilingScore profileSimpleScript(String name, final String jsScript, String input, String inputDataMessage) {

        calibrate();

        // IntStream.of yields 50 and then 200, and each pass starts from an empty registry, so the
        // warm-up numbers are discarded.
        IntStream.of(WARMUP_LOOPS, PROFILE_LOOPS).forEach((loops) -> {
            meterRegistry.clear();
            profileSimpleCompilation(jsScript, loops);
            profileSimpleDecode(jsScript, loops, input, inputDataMessage);
        });

        return getScore(name).normalize(scoreReference);
    }
    public static ProfilingScore profileSimple(String scriptPath, String input, String inputDataMessage) {
        return profileSimpleScript(scriptPath, loadScript(scriptPath), input, inputDataMessage);
    }

    /**
     * Runs the same two passes as profileSimpleScript but with split decoders; calibration still
     * uses the simple reference.
     */
    public static ProfilingScore profileSplit(String scriptPath, String input, String inputDataMessage) {
        calibrate();

        final String jsScript = loadScript(scriptPath);

        IntStream.of(WARMUP_LOOPS, PROFILE_LOOPS).forEach((loops) -> {
            meterRegistry.clear();
            profileSplitCompilation(jsScript, loops);
            profileSplitDecode(jsScript, loops, input, inputDataMessage);
        });

        return getScore(scriptPath).normalize(scoreReference);
    }

    /**
     * Rethrows the checked IOException as an unchecked one, so callers need no throws clause.
     */
    private static String loadScript(final String path) {
        try{
            return DecoderUtils.loadJavascriptFile(path);}
        catch (IOException e){
            throw new RuntimeException(e);
        }
    }


    @SneakyThrows
    private static void calibrate() {

        // Runs on every call, before any measuring, to collect garbage left by earlier runs.
        System.gc();

        if(scoreReference == null) {
            log.info("Profiler calibration started");
            final String jsScript = loadScript(REFERENCE_SCRIPT);
            final String input = INPUT_RESOURCES.getRawResourceContent(REFERENCE_SCRIPT);
            final String message = MESSAGE_RESOURCES.getRawResourceContent(REFERENCE_SCRIPT);

            IntStream.of(WARMUP_LOOPS, PROFILE_LOOPS).forEach((loops) -> {
                meterRegistry.clear();
                profileSimpleCompilation(jsScript, loops);
                profileSimpleDecode(jsScript, loops, input, message);
            });
            scoreReference = getScore("reference");
            log.info("Profiler calibration finished");
        }
        // Cleared even after calibrating, so the reference metrics do not mix into the next
        // script's score.
        meterRegistry.clear();
    }

    private static void profileSimpleCompilation(final String jsScript, int loops) {
        profileCompilation(jsScript, loops, DecoderProfiler::buildProfiledDefaultDecoder);
    }

    private static void profileSplitCompilation(final String jsScript, int loops) {
        profileCompilation(jsScript, loops, DecoderProfiler::buildProfiledSplitDecoder);
    }

    /**
     * Each loop builds a whole decoder inside the compile timer, so the mean is the cost of one
     * factory build.
     */
    private static void profileCompilation(final String jsScript, int loops, Function<String, DataMessageDecoder> compile) {
        for (int i = 0; i < loops; i++) {
            meterRegistry.timer("compile").record(() -> {
                DataMessageDecoder decoder = compile.apply(jsScript); // JIT might inline compilation, assignment avoid this
                decoder = null;
            });
        }
    }

    private static void profileSimpleDecode(final String jsScript, int loops, String input, String inputDataMessage) {
        profileDecode(jsScript, loops, input, inputDataMessage, DecoderProfiler::buildProfiledDefaultDecoder);
    }

    private static void profileSplitDecode(final String jsScript, int loops, String input, String inputDataMessage) {
        profileDecode(jsScript, loops, input, inputDataMessage, DecoderProfiler::buildProfiledSplitDecoder);
    }

    /**
     * The decoder is built once, outside any timer, so only decode calls are timed.
     */
    private static void profileDecode(final String jsScript, int loops, String input, String inputDataMessage, Function<String, DataMessageDecoder> compile) {
        // compile script from factory (to generate the profiler)
        final DataMessageDecoder decoder = compile.apply(jsScript);

        for (int i = 0; i < loops; i++) {
            meterRegistry.timer("decode").record(() -> {
                try {
                    // The data message is parsed by a new Gson inside the timer, so JSON parsing
                    // counts toward decode time.
                    decoder.decode(input, new Gson().fromJson(inputDataMessage, Object.class));
                } catch (DecodingException e) {
                    // A failing decode is logged, and its iteration is still timed.
                    log.warn("Error while decoding : '{}'", e.getMessage());
                }
            });
        }
    }

    private static ProfilingScore getScore(String name) {
        double objectCount = getCounterValue("nashorn.script.object.count");
        double properties = getCounterValue("nashorn.script.object.properties.count");
        double compileTime = getTimerMeanTime("compile");
        double decodeTime = getTimerMeanTime("decode");

        // Each metric is floored at 1, so a counter that was never incremented reports 1 rather
        // than 0.
        return ProfilingScore.builder()
                .name(name)
                .compilation(Math.max(compileTime, 1))
                .execution(Math.max(decodeTime, 1))
                .objectCount(Math.max(objectCount, 1))
                .properties(Math.max(properties, 1))
                .build();
    }

    private static double getTimerMeanTime(String name) {
        // Mean per recorded call in nanoseconds, e.g. 200 decodes totalling 4 ms give 20000.
        return getTimerTime(name, t-> t.mean(TimeUnit.NANOSECONDS));
    }

    private static double getTimerTime(String name, Function<Timer, Double> extract) {
        // Takes the first timer found under the name, whatever its tags, or 0.0 when the search
        // yields none.
        return meterRegistry.get(name).timers().stream().findFirst().map(extract).orElse(0.0);
    }

    private static double getCounterValue(String name) {
        return meterRegistry.get(name).counters().stream().findFirst().map(Counter::count).orElse(0.0);
    }
}
