package com.calvodex.apminsight.server.dao;

/**
 * A request attribute configured for an application, evaluated against each trace's request.
 */
public class APMRequestAttribute
{
}
