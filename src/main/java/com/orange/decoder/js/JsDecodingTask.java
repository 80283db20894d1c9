/*
 * Runs one decoding call as a Callable. It evaluates the compiled script into fresh bindings,
 * looks up the entry-point function by name, and calls it with the string arguments, returning its
 * String result. The running thread is recorded while the call runs, so that stop() can halt it
 * from the thread that waits for the result. setRunner and stop both synchronize on the task. When
 * metrics are given, they are updated from the same bindings, but only after the call succeeds.
 */
package com.orange.decoder.js;

import com.orange.decoder.exception.js.JsDecodingException;
import com.orange.decoder.js.metrics.JsDecodingMetrics;

import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsDecodingTask implements Callable<String> {
    private final String entryPointFunction;
    private final NashornScriptEngine scriptEngine;
    private final JsDecodingMetrics scriptMetrics;
    private final CompiledScript script;
    private final String[] taskArguments;
    private final String encoding;
    /** The thread running the script, set while the script runs */
    private Thread runner;

    public JsDecodingTask(String entryPointFunction, NashornScriptEngine scriptEngine, JsDecodingMetrics scriptMetrics, String encoding, CompiledScript script, String... taskArguments) {
        this.entryPointFunction = entryPointFunction;
        this.scriptEngine = scriptEngine;
        this.scriptMetrics = scriptMetrics;
        this.encoding = encoding;
        this.script = script;
        this.taskArguments = taskArguments;
    }


    @Override
    public String call() throws JsDecodingException {
        String decoded = null;

        try {
            setRunner(Thread.currentThread());
            // New bindings on every call, so that globals from earlier runs on the same engine do
            // not carry over. Evaluating the script into them defines its functions there.
            Bindings bindings = scriptEngine.createBindings();
            script.eval(bindings);
            // If the name is bound to something other than a script object, the cast throws
            // ClassCastException, which is wrapped below.
            ScriptObjectMirror scriptObjectMirror = (ScriptObjectMirror) bindings.get(entryPointFunction);
            if (scriptObjectMirror == null)
                throw new JsDecodingException(String.format("The decoding entry point function cannot be found. It must be named: %s", entryPointFunction));

            // The function is called with a null this, and each string is passed as its own
            // parameter. A result that is not a String, such as a number, fails the cast and is
            // wrapped below.
            decoded = (String)scriptObjectMirror.call(null, (Object[]) taskArguments);

            if (scriptMetrics != null) {
                scriptMetrics.increment(script, bindings, encoding);
            }
        } catch (ScriptException e) {
            log.debug("Error during js script execution :{} ",e.getMessage());
            throw new JsDecodingException("Error during js script execution : "+ e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new JsDecodingException(e);
        } finally {
            // Cleared in finally, so that a later stop() cannot halt the pool thread after it has
            // moved on to another task.
            setRunner(null);
        }
        log.debug("decoded : {}",decoded);
        return decoded;
    }

    private synchronized void setRunner(Thread thread) {
        runner = thread;
    }

    /**
     * Stops the thread that still runs the script. Nashorn never checks for interrupts, so a
     * looping script ignores the cancellation of its task. Java 20 and later cannot stop a
     * thread, so there the script keeps running.
     */
    @SuppressWarnings("deprecation")
    synchronized void stop() {
        try {
            if (runner != null) {
                runner.stop();
            }
        } catch (UnsupportedOperationException e) {
            log.warn("Unable to stop the script thread on this Java version");
        }
    }

}
