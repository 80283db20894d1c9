package com.orange.iaes.commons.utils;

/**
 * A {@link Runnable} that may throw a checked exception.
 */
@FunctionalInterface
public interface RunnableWithException {

  void run() throws Exception;
}
