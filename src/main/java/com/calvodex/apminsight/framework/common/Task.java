/*
 * Callback interface with one method that takes handler data and returns a result or throws.
 */
package com.calvodex.apminsight.framework.common;

/**
 * A unit of work run by a handler, which passes in its own call-back data.
 */
public interface Task {
    Object execute(Object callBackData) throws Exception;
}
