package com.calvodex.apminsight.server;

/**
 * Holder for the details of an incoming request. No member is used yet.
 */
public class RequestInfo {
}
