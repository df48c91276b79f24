package com.calvodex.apminsight.server.dao;

/**
 * An auto-profiler rule, handled only by the embedding program through InsightAutoProfilerUtil.
 */
public class APMAutoProfilerRule
{
}
