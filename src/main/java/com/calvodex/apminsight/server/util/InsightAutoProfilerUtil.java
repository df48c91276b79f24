/*
 * Declares, without implementing, the operations the server uses for auto-profiler rules,
 * profiles, processes and Kubernetes process discovery. Results are passed as json-simple objects
 * and Long-keyed maps. Most methods declare throws Exception, so each caller must catch or rethrow
 * a generic Exception.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.server.dao.APMAutoProfilerRule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface InsightAutoProfilerUtil {

    JSONArray getRuleNamesToEnableByDefault() throws Exception;

    JSONObject getDefaultProcessMonitoringRules() throws Exception;

    /**
     * Returns a Long-keyed rule map of the same type that storeRuleMonitoringConditionsBulk and
     * getAPMAutoProfilerRuleWiseConfigurations accept, so the result can be passed straight to
     * them.
     */
    Map<Long, APMAutoProfilerRule> createDefaultRulesInSQL(JSONObject rulesSchemaToAdd) throws Exception;

    void storeRuleMonitoringConditionsBulk(Map<Long, APMAutoProfilerRule> rulesToAdd) throws Exception;

    Long createAPMAutoProfilerProfile(String profileName, String profileDisplayName, int profileType) throws Exception;

    Long createAPMAutoProfilerRuleInSQL(APMAutoProfilerRule rule) throws Exception;

    /**
     * The two audit methods, updateAutoProfilerProcessInfo, checkIfUserHasProcessList and
     * getAutoProfilerVersionFromSubAgentInfo declare no checked exceptions.
     */
    void auditRuleActionInLogs(APMAutoProfilerRule ruleInfo, APMAutoProfilerRule updatePayload);

    void auditRuleEnableAction(APMAutoProfilerRule ruleInfo);

    APMAutoProfilerRule storeAPMAutoProfilerRuleConditions(APMAutoProfilerRule rule) throws Exception;

    JSONArray readAPMAutoProfilerRuleConditions(Long ruleId, JSONObject updatePayload) throws Exception;

    Map<Long, String> getAPMAutoProfilerRuleWiseConfigurations(Map<Long, APMAutoProfilerRule> allRules, Set<Long> serverMonitorsToGetInfoFor) throws Exception;

    void deleteAPMAutoProfilerRuleConditions(APMAutoProfilerRule existingRule) throws Exception;

    List<Long> getAssociatedServerMonitorIds(List<Long> serverMonitorIdList)throws Exception;

    JSONObject updateAutoProfilerProcessInfo(Long processId, String processName, Long appId, String agentStatus);

    JSONArray getAPMAutoProfilerProcessListForUser(Long userId, boolean isUserIdAccessCheckRequired) throws Exception;

    JSONObject getAPMAutoProfilerProcessIdMap(Long appId, List<Long> associatedServers) throws Exception;

    int checkIfUserHasProcessList(Long processId, boolean isDetailsRequired);

    List<Long> getApplicationIdsLinkedToRule(String ruleName) throws Exception;

    String getAutoProfilerVersionFromSubAgentInfo(Long applicationId);

    /**
     * The four Kubernetes discovery methods return plain Object, so callers must know the concrete
     * result type and cast to it.
     */
    Object getK8sProcessDiscoverySidebar(String cluster,String namespace) throws Exception;

    Object getK8sProcessDiscoveryKpis(String cluster, String namespace, String groupName, String podName) throws Exception;

    Object getK8sProcessDiscoveryTable(String cluster, String namespace, String groupName, String podName, String tableType, String columnName, String direction) throws Exception;

    Object getK8sProcessDiscoveryDetails(String cluster, String namespace, String pid, String podName) throws Exception;
}
