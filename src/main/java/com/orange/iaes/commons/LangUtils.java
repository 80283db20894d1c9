package com.orange.iaes.commons;

import com.orange.iaes.commons.utils.RunnableWithException;
import com.orange.iaes.commons.utils.SupplierWithException;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Some util functions to manipulate easily objects.
 */
public class LangUtils {

  /**
   * Static helpers only; the private constructor prevents instances.
   */
  private LangUtils() {}

  /**
   * Avoid Npe and short code null checks
   *
   * @param object the object you are testing against null
   * @param defaultValue the default value, the value you want to return when object===null
   * @param <T> the object type
   * @return defaultValue if object is null or object otherwise
   */
  public static <T> T nullCoalescing(T object, T defaultValue) {
    // A null defaultValue is allowed, so the result can still be null.
    return object == null ? defaultValue : object;
  }

  /**
   * Avoid Npe and short code null checks, using object.toString() when not null
   *
   * @param object the object you are testing against null
   * @param defaultValue the default String value, the value you want to return when object===null
   * @return defaultValue if object is null or object otherwise
   * @see #nullCoalescingToString(Object)
   */
  public static String nullCoalescingToString(Object object, String defaultValue) {
    return object == null ? defaultValue : object.toString();
  }

  /**
   * Avoid Npe and short code null checks, using object.toString() when not null
   *
   * @param object the object you are testing against null
   * @return null object is null or object otherwise
   * @see #nullCoalescingToString(Object, String)
   */
  public static String nullCoalescingToString(Object object) {
    return nullCoalescingToString(object, null);
  }

  /**
   * Avoid Npe and short code empty and null String checks
   *
   * @param test the String you are testing against empty (or null)
   * @param defaultValue the default String value, the value you want to return when object===null
   *     or if the String is empty
   * @return defaultValue object is null or object otherwise
   * @see #emptyCoalescing(String)
   */
  public static String emptyCoalescing(String test, String defaultValue) {
    // StringUtils.isEmpty is true only for null and "", so a whitespace-only string such as " " is
    // returned unchanged.
    return StringUtils.isEmpty(test) ? defaultValue : test;
  }

  /**
   * Avoid Npe and short code empty and null String checks
   *
   * @param test the String you are testing against empty (or null)
   * @return null if string is null or empty
   * @see #emptyCoalescing(String, String)
   */
  public static String emptyCoalescing(String test) {
    return emptyCoalescing(test, null);
  }

  /**
   * Applies a <code>supplier</code> and return its result, satisfying checks for nulls along the
   * way. For example:
   *
   * <pre>{@code
   * nullSafe(() -> object1.object2.object3.value);
   *
   * }</pre>
   *
   * Will return value only if object1 !=null && object2 !=null && object3 !=null
   *
   * @param supply the supplier to apply
   * @param <R> return type
   * @return the null safe value, or null if one ref is null
   */
  public static <R> R nullSafe(Supplier<R> supply) {
    return nullSafe(supply, null);
  }

  /**
   * Applies a <code>supplier</code> and return its result, satisfying checks for nulls along the
   * way. For example:
   *
   * <pre>{@code
   * nullSafe(() -> object1.object2.object3.value, "wizz");
   *
   * }</pre>
   *
   * Will return value only if object1 !=null && object2 !=null && object3 !=null, else will return
   * <code>defaultResult</code>
   *
   * @param supply the supplier to apply
   * @param defaultResult the default result if one ref is null
   * @param <R> return type
   * @return the null safe value, or defaultResult if one ref is null
   */
  public static <R> R nullSafe(Supplier<R> supply, R defaultResult) {
    // Any NullPointerException or NoSuchElementException raised inside the supplier gives
    // defaultResult, not only a null link in the chain. Other runtime exceptions propagate. A
    // supplier that returns null yields null, not defaultResult.
    try {
      return supply.get();
    } catch (NullPointerException | NoSuchElementException e) {
      return defaultResult;
    }
  }

  /**
   * Every Exception, checked or not, is swallowed without logging. Errors still propagate.
   */
  public static void exceptionSafe(RunnableWithException runnable){
    try{
      runnable.run();
    }catch(Exception ignored){}
  }

  /**
   * Any Exception gives defaultResult. A null returned by the supplier is passed through as is.
   */
  public static <R> R exceptionSafe(SupplierWithException<R> supply, R defaultResult) {
    try {
      return supply.get();
    } catch (Exception e) {
      return defaultResult;
    }
  }

  public static <R> R exceptionSafe(SupplierWithException<R> supply) {
    return exceptionSafe(supply, null);
  }
}
