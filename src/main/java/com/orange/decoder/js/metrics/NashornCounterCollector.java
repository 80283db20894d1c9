package com.orange.decoder.js.metrics;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.orange.iaes.logging.LogUtils;
import com.orange.iaes.utils.MarkerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.CompiledScript;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.runtime.PropertyMap;
import org.openjdk.nashorn.internal.runtime.ScriptFunction;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/** Collect nashorn counters */
@ToString
class NashornCounterCollector {
    private static final Logger log = LoggerFactory.getLogger(NashornCounterCollector.class);
    /**
     * Resolved once at class load. requireNonNull makes class initialization fail if this Nashorn
     * internal is absent, so the failure shows up at startup rather than on each call.
     */
    private static final Method getScriptObjectMethod = Objects.requireNonNull(ReflectionUtils.findMethod(ScriptObjectMirror.class, "getScriptObject"));
    private static final Field historyField = Objects.requireNonNull(ReflectionUtils.findField(PropertyMap.class, "history"));
    private static final Field protoHistoryField = Objects.requireNonNull(ReflectionUtils.findField(PropertyMap.class, "protoHistory"));
    static {
        // These members are not public Nashorn internals, so they must be made accessible before
        // invoke or get works on them.
        ReflectionUtils.makeAccessible(getScriptObjectMethod);
        ReflectionUtils.makeAccessible(historyField);
        ReflectionUtils.makeAccessible(protoHistoryField);
    }

    /** current object counters */
    @Getter private long scriptObjects = 0;
    /** current properties count in whole nashorn context */
    @Getter private long properties = 0;

    /** Cache if property map store is active or not */
    @Getter private boolean propertyMapStoreActive = false;

    @Getter private final SamplingNashornPropertyMapStore bindingsPropertyMaps;
    @Getter private final NashornPropertyMapStore compiledScriptPropertyMaps;

    /** Collect script metrics and counters, start property map store if active */
    public void collect(CompiledScript compiledScript, Bindings bindings, int maxScriptDepth) {

        // Analyse internal compiled script propertyMap
        // We want to store reference to propertyMap for history size
        findScriptObject(compiledScript).ifPresent(scriptObject ->
                collectScripts(ImmutableMap.of("global", scriptObject).entrySet(), 0, maxScriptDepth)
                    .forEach(scr -> compiledScriptPropertyMaps.add(scr.getMap()))
        );

        // Compiled script maps above are stored on every call, whatever the sampling says. The
        // flag must be set here, before the bindings walk, because incrementCounters(PropertyMap)
        // reads it to decide whether to record binding maps.
        propertyMapStoreActive = bindingsPropertyMaps.tryStart(); // sampling
        // TODO find compiledScript propertyMaps linked to this binding. For now we add them to the list

        // Analyse Bindings
        incrementCounters(collectScripts(ImmutableMap.of("global", bindings).entrySet(), 0, maxScriptDepth));
    }

    public static long getCompiledScriptHistoryCount(NashornPropertyMapStore store) {
        return getCompiledScriptFieldHistoryCount(store, historyField);
    }

    public static long getCompiledScriptProtoHistoryCount(NashornPropertyMapStore store) {
        return getCompiledScriptFieldHistoryCount(store, protoHistoryField);
    }


    /**
     * Sums the history size of every stored map. A cleared reference adds 0. Example: three
     * references, one cleared, histories of 2 and 5, gives 7.
     */
    private static long getCompiledScriptFieldHistoryCount(NashornPropertyMapStore store, Field field) {
        synchronized (store.getReferences()) {
            return store.getReferences().stream()
                    .map(r -> Optional.ofNullable(r.get())
                            .map(m -> getFieldHistorySize(m, field))
                            .orElse(0L)
                    ).reduce(0L, Long::sum);
        }
    }

    /** Recursively collects the scripts from the given map */
    private <K, V> List<ScriptObject> collectScripts(Set<Map.Entry<K, V>> entries, int depth, int maxScriptDepth) {
        try {
            // The root entry is at depth 0. With maxScriptDepth 1 only the root object is
            // returned, and with 0 nothing is returned.
            if (depth >= maxScriptDepth) {
                log.debug("Max collect depth reached");
                return Collections.emptyList();
            }
            var maps = new ArrayList<ScriptObject>();
            if (entries != null) {
                for (var entry : entries) {
                    // A mirror is unwrapped so its entries are walked on the internal object.
                    // Nested values can then be raw ScriptObjects or mirrors.
                    var value = entry.getValue() instanceof ScriptObjectMirror
                            ? getScriptObjectMethod.invoke(entry.getValue())
                            : entry.getValue();
                    if (value instanceof ScriptObject) {
                        var scriptObject = (ScriptObject) value;
                        maps.add(scriptObject);
                        // entrySet() may throw for some script objects
                        try {
                            // A failing entrySet drops only this object's children. The object
                            // itself is already in the list.
                            maps.addAll(collectScripts(scriptObject.entrySet(), depth + 1, maxScriptDepth));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return maps;
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.info(MarkerUtils.warnDev(), "Unable to get counter {}", Throwables.getRootCause(e).getMessage());
            // A reflection failure discards everything this level has collected so far. Deeper
            // levels catch their own failures and just return empty.
            return Collections.emptyList();
        }
    }

    /** Increments counters for the given script objects */
    private void incrementCounters(List<ScriptObject> scripts) {
        // Counts every collected object, including one reached through several paths. Properties
        // below are counted once per distinct map.
        scriptObjects += scripts.size();
        // only unique maps are counted
        scripts.stream().map(ScriptObject::getMap).collect(Collectors.toSet()).forEach(this::incrementCounters);
    }

    /** Increment counters for the property map */
    void incrementCounters(PropertyMap propertyMap) {
        properties += getPropertiesCount(propertyMap);
        // Maps are recorded only when this call won the sampling slot in tryStart.
        if(propertyMapStoreActive) {
            bindingsPropertyMaps.add(propertyMap);
        }
    }

    /** @return Properties count of the PropertyMap */
    long getPropertiesCount(PropertyMap propertyMap) {
        return propertyMap.size();
    }

    /** @return Size of the given history field of the PropertyMap */
    static long getFieldHistorySize(PropertyMap propertyMap, Field field) {
        try {
            // A null history counts as 0. Any failure, including a field that is not a
            // WeakHashMap, is logged and counted as 0.
            val history = (WeakHashMap<?, ?>) field.get(propertyMap);
            return Objects.isNull(history) ? 0 : history.size();
        } catch (Exception e) {
            log.info(MarkerUtils.warnDev(), "Unable to get history size {}", LogUtils.oneLineExceptionDetails(e));
            return 0L;
        }
    }

    /** @return Internal script object of compiled script */
    @SneakyThrows
    public Optional<ScriptObject> findScriptObject(CompiledScript script) {
        // Finds a field whose type is ScriptFunction or a subtype on the compiled script's class.
        // Without one the result is empty.
        val functionField = org.springframework.data.util.ReflectionUtils.findField(
                script.getClass(),
                f -> ScriptFunction.class.isAssignableFrom(f.getType())
        );
        if(functionField != null) {
            ReflectionUtils.makeAccessible(functionField);
            // A null field value gives empty. @SneakyThrows lets IllegalAccessException escape
            // unchecked.
            return Optional.ofNullable((ScriptObject) functionField.get(script));
        }
        return Optional.empty();
    }

    public NashornCounterCollector(final SamplingNashornPropertyMapStore bindingsPropertyMaps, final NashornPropertyMapStore compiledScriptPropertyMaps) {
        this.bindingsPropertyMaps = bindingsPropertyMaps;
        this.compiledScriptPropertyMaps = compiledScriptPropertyMaps;
    }
}
