package com.orange.iaes.commons.utils;

/**
 * A {@link java.util.function.Supplier} that may throw a checked exception.
 *
 * @param <R> the supplied type
 */
@FunctionalInterface
public interface SupplierWithException<R> {

  R get() throws Exception;
}
