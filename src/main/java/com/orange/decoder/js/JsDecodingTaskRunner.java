/*
 * Runs decoding tasks on a shared pool of 20 threads and waits at most 5000 ms for each result.
 * Every failure reaches the caller as a JsDecodingException. Task errors arrive wrapped in
 * ExecutionException and are sorted into decoder errors, stack overflows and unexpected errors. A
 * timeout cancels the future and stops the script thread before it is reported.
 */
package com.orange.decoder.js;

import com.orange.decoder.exception.js.JsDecodingException;
import com.orange.iaes.utils.MarkerUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsDecodingTaskRunner {

    private static final Logger log = LoggerFactory.getLogger(JsDecodingTaskRunner.class);
    private static final int JS_TIMEOUT_VALUE = 5000;
    /**
     * Shared by all callers. When more than 20 tasks run at once, the rest wait in the queue, and
     * that waiting counts against the 5000 ms because the wait starts right after submission.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(20);

    public static String runJSDecodingTask(JsDecodingTask task) throws JsDecodingException {
        try {
            return processJSDecodingTask(task);

        } catch (ExecutionException e) {
            // The task has already turned script errors and runtime exceptions into a
            // JsDecodingException. It is wrapped again here, inside the ExecutionException.
            if (e.getCause() instanceof JsDecodingException) {
                log.debug("Error during JS execution :{} ", e.getMessage());
                throw new JsDecodingException("Error during JS execution : " + e.getMessage(), e);
            }

            // Checks the whole cause chain, including subclasses of StackOverflowError.
            // indexOfType returns -1 when no such error is found.
            if (isStackOverflowError(e)) {
                log.info(MarkerUtils.warnDev(), "Stackoverflow while decoding message : script is too complex.");
                throw new JsDecodingException("Decoder is too complex and requires too much memory. Please update the decoder to decrease its memory consumption.");
            }

            log.warn("Unexpected exception during js execution :{} ", e);
            throw new JsDecodingException("Unexpected exception during js execution : " + e.getMessage(), e);

        } catch (TimeoutException e) {
            /* Js decoding took too much time.
                The running task has already been cancelled, just report the failure.
            */
            log.warn("Timeout on JS decoding");
            throw new JsDecodingException("Timeout on JS decoding", e);

        } catch (InterruptedException e) {
            log.info("JsDecoding interrupted : {}", e);
            // Restores the interrupt flag, so that code further up can still see that the thread
            // was interrupted.
            Thread.currentThread().interrupt();
            throw new JsDecodingException("JsDecoding interrupted : " + e.getMessage(), e);
        }
    }

    private static boolean isStackOverflowError(ExecutionException e) {
        return ExceptionUtils.indexOfType(e, StackOverflowError.class) != -1;
    }

    private static String processJSDecodingTask(JsDecodingTask task) throws InterruptedException, ExecutionException, TimeoutException {
        Future<String> scriptTask = pool.submit(task);

        try {
            return scriptTask.get(JS_TIMEOUT_VALUE, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) only interrupts the worker thread, which a script ignores, so the
            // thread that still runs the script is stopped.
            scriptTask.cancel(true);
            task.stop();
            throw e;
        }
    }
}
