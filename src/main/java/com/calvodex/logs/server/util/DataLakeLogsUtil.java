/*
 * Declares how data lake payloads are pushed for an app key, either as DataLakePayload objects or
 * as a ready-made single-numeric payload string, and how the matching app keys are looked up by
 * product type.
 */
package com.calvodex.logs.server.util;

import com.calvodex.logs.server.dao.DataLakePayload;

import java.util.List;

public interface DataLakeLogsUtil {
    void pushPayloadToDataLake(String appKey, List<DataLakePayload> payloads);
    void pushSingleNumericPayloadToDataLake(String appKey, String payloadString);
    String getAppKeyForDataLake(String productType);
    String getAppKeyForSingleNumericDataLake(String productType);
}
