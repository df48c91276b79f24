package com.calvodex.apminsight.framework.db;

/**
 * Supplies template variables from a handler context. Every caller passes null, so TemplateAPI
 * fills templates from the context alone.
 */
public interface VariableHandler {
}
