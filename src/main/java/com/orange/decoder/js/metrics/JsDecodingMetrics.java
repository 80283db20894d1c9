/*
 * Records Micrometer metrics, per encoding, about the Nashorn objects left in a script's bindings
 * after a decoding run. increment keeps one property-map store and one sampling store for each
 * encoding, shared across calls through concurrent maps. A NashornCounterCollector walks the
 * compiled script and the bindings up to maxScriptDepth. The counts it finds are added to
 * counters, and gauges are registered that read the stores. meterRegistry must be set before
 * increment is called.
 */
package com.orange.decoder.js.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class JsDecodingMetrics {

    private static final Logger log = LoggerFactory.getLogger(JsDecodingMetrics.class);


    private final Map<String, SamplingNashornPropertyMapStore> sampledPropertyMaps = new ConcurrentHashMap<>();
    private final Map<String, NashornPropertyMapStore> compiledScriptPropertyMaps = new ConcurrentHashMap<>();
    private MeterRegistry meterRegistry;
    private int maxScriptDepth;
    private int referencesCollectPeriodMs;
    private int referencesClearLimit;

    private static final String BINDINGS_SCRIPT_OBJECT_COUNT = "nashorn.script.object.count";
    private static final String BINDINGS_PROPERTIES_COUNT = "nashorn.script.object.properties.count";
    private static final String BINDINGS_MAP_RETAINED_GAUGE = "nashorn.script.object.map.retained";
    private static final String COMPILED_HISTORY_GAUGE = "nashorn.script.compiled.history.size";
    private static final String COMPILED_PROTO_HISTORY_GAUGE = "nashorn.script.compiled.protohistory.size";

    public void increment(CompiledScript compiledScript, Bindings bindings, String encoding) {
        //register map tracking for encoding if not present
        compiledScriptPropertyMaps.putIfAbsent(encoding, new NashornPropertyMapStore(referencesClearLimit));
        sampledPropertyMaps.putIfAbsent(encoding, new SamplingNashornPropertyMapStore(referencesClearLimit, referencesCollectPeriodMs));

        NashornPropertyMapStore compiledScriptPropertyStore = compiledScriptPropertyMaps.get(encoding);

        NashornCounterCollector counters = new NashornCounterCollector(
                sampledPropertyMaps.get(encoding),
                compiledScriptPropertyStore);
        counters.collect(compiledScript, bindings, maxScriptDepth);

        // register returns the existing counter when the name and tags match, so repeated calls
        // add to one counter per encoding.
        Counter.builder(BINDINGS_SCRIPT_OBJECT_COUNT).tags("encoding", encoding).register(meterRegistry).increment(counters.getScriptObjects());
        Counter.builder(BINDINGS_PROPERTIES_COUNT).tags("encoding", encoding).register(meterRegistry).increment(counters.getProperties());

        // Registering again with the same name and tags keeps the first gauge. These gauges
        // therefore read the store from the first call, which stays the same store because stores
        // are never replaced.
        Gauge.builder(COMPILED_PROTO_HISTORY_GAUGE, () -> NashornCounterCollector.getCompiledScriptProtoHistoryCount(compiledScriptPropertyStore)).tags("encoding", encoding).register(meterRegistry);
        Gauge.builder(COMPILED_HISTORY_GAUGE, () -> NashornCounterCollector.getCompiledScriptHistoryCount(compiledScriptPropertyStore)).tags("encoding", encoding).register(meterRegistry);

        // The retained-map gauge is only registered when the collector reports that its bindings
        // property-map store is active.
        if (counters.isPropertyMapStoreActive()) {
            Gauge.builder(BINDINGS_MAP_RETAINED_GAUGE, counters.getBindingsPropertyMaps()::count).tags("encoding", encoding).register(meterRegistry);
        }


    }
}
