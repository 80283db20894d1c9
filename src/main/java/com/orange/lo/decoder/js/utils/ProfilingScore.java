package com.orange.lo.decoder.js.utils;

import lombok.Builder;
import lombok.Data;

/**
 * Profiling figures of a decoding script: mean compilation and execution times in nanoseconds,
 * and the Nashorn object and property counts.
 */
@Data
@Builder
public class ProfilingScore {

    private String name;
    private double compilation;
    private double execution;
    private double objectCount;
    private double properties;

    /**
     * @param reference the score of the reference script
     * @return a score with the same name, each figure divided by the reference's
     */
    public ProfilingScore normalize(ProfilingScore reference) {
        return ProfilingScore.builder()
                .name(name)
                .compilation(compilation / reference.compilation)
                .execution(execution / reference.execution)
                .objectCount(objectCount / reference.objectCount)
                .properties(properties / reference.properties)
                .build();
    }
}
