/*
 * Holds the identity and metadata of one monitored agent instance: ids, name, host and port, type
 * name, agent and service versions, and host, cloud and auto-profiler details. The constructors
 * chain from fewest to most arguments. The private one sets the core fields, and the larger ones
 * add host, server and network values. The version setters keep the "0.0" defaults unless the
 * input passes their checks. The instance type is parsed from the stored name each time it is
 * read.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.Serializable;

public class InstanceInfo extends JSONConverter implements Cloneable,Serializable
{
	private long instanceId;
	private String instanceName;
	private String host;
	private int port;
	private String insType;
	private float agentVersion;
	private String agentVersionInfo;
	private long applicationId;
	private String applicationName;
	private long hostId;
	private boolean hostLicense;
	private boolean isCloudIns;
	private String cloudType;
	private long serverId;
	private String vmHost;
	private String ipAddress;
	private String serviceVersion="0.0";
	private String hostOs;
	private String autoProfilerVersion="0.0";
	private Boolean isAddedViaAutoProfiler;

	public InstanceInfo() {

	}

	private InstanceInfo(long instanceId, String instanceName, String host, int port, String instanceType, float agentVersion) {
		this.instanceId = instanceId;
		this.instanceName = instanceName;
		this.host = host;
		this.port = port;
		this.insType = instanceType;
		this.agentVersion = agentVersion;
	}

	public InstanceInfo(long instanceId, String instanceName, String host, int port, String instanceType, float agentVersion, long hostId, boolean hostLicense, String serviceVersion) {
		// Passes -1 as serverId when no server id is supplied.
		this(instanceId, instanceName, host, port, instanceType,agentVersion,hostId,hostLicense,-1,serviceVersion);
	}

	public InstanceInfo(long instanceId, String instanceName, String host, int port, String instanceType, float agentVersion, long hostId, boolean hostLicense, long serverId, String serviceVersion)
	{
		this(instanceId,instanceName,host,port,instanceType,agentVersion);
		// The null check comes first because String.matches in setServiceVersion would throw on a
		// null argument.
		if(serviceVersion!=null && !StringUtils.isEmptyString(serviceVersion)){
			this.setServiceVersion(serviceVersion);
		}
		this.hostId = hostId;
		this.hostLicense = hostLicense;
		this.serverId = serverId;
	}

	public InstanceInfo(long instanceId, String instanceName, String host, int port, String instanceType, float agentVersion, long hostId, boolean hostLicense, long serverId, String vmHost, String ipAddress, String serviceVersion)
	{
		this(instanceId,instanceName,host,port,instanceType,agentVersion,hostId,hostLicense,serverId,serviceVersion);
		this.vmHost = vmHost;
		this.ipAddress = ipAddress;
	}

	public long getInstanceId()
	{
		return instanceId;
	}


	public String getInstanceName() {
		return instanceName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public InstanceType getiType() {
		return InstanceType.valueOf(insType);
	}

	public float getAgentVersion() 
	{ 
		return agentVersion; 
	}
	public String getAgentVersionInfo() 
	{ 
		return agentVersionInfo; 
	}
	public void setAgentVersionInfo(String agentVersionInfo) 
	{ 
		this.agentVersionInfo = agentVersionInfo; 
	}
	public void setApplicationId(long applicationId) {
		this.applicationId = applicationId;
	}
	public long getApplicationId() {
		return applicationId;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getApplicationName() 
	{
		return applicationName;
	}
	public void setCloudIns(boolean iscloudins) 
	{
		this.isCloudIns = iscloudins;
	}
	public boolean isCloudIns()
	{ 
		return this.isCloudIns;
	}
	public void setCloudType(String type)
	{
		this.cloudType = type;
	}
	public String getCloudType()
	{
		return this.cloudType ;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies each field. Every field declared here is a primitive, a String or a
		// Boolean, all immutable, so the copy shares no mutable state through these fields.
		return super.clone();
	}

	public long getHostId()
	{
		return hostId;
	}

	public boolean isHostLicense(){
		return hostLicense;
	}

	public long getServerId()
	{
		return serverId;
	}
	public void setServerId(){
		// Derives the server id from instanceId, so instanceId must already be set. It replaces
		// any serverId given to a constructor.
		this.serverId = InsightUtilApi.getMappedServerMonitor(instanceId);
	}

	public String getServiceVersion(){
		return serviceVersion;
	}
	public void setServiceVersion(String serviceVersion){
		if(serviceVersion.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}(\\.\\d{1,3})?")){
			this.serviceVersion = serviceVersion;}
	}

	public String getVMHost(){
		return vmHost;
	}
	public String getIPAddress(){
		return ipAddress;
	}

	public boolean isServiceBasedInstance()
	{
		return (this.getiType().isDotnet() || this.getiType().isPhp() || this.getiType().isPython());
	}

	public String getInstanceNameWithHostPort()
	{
		String insName = this.instanceName;
		// Only names starting with "Instance_" gain the host and port. For example, "Instance_3"
		// on host web1, port 8080 becomes "Instance_3(web1:8080)"; other names are returned
		// unchanged.
		if(insName.startsWith("Instance_"))
		{
			insName = insName + "("+this.host+":"+this.port+")";
		}
		return insName;
	}

	public String getHostOs() {
		return hostOs;
	}

	public void setHostOs(String hostOs) {
		this.hostOs = hostOs;
	}

	public String getAutoProfilerVersion() {
		return autoProfilerVersion;
	}

	public void setAutoProfilerVersion(String autoProfilerVersion) {
		// Empty input leaves the current value, which is "0.0" unless set earlier.
		if(!StringUtils.isEmptyString(autoProfilerVersion))
		{
			this.autoProfilerVersion = autoProfilerVersion;
		}
	}

	public Boolean isAddedViaAutoProfiler() {
		// Returns null when never set, so callers that unbox the result must check for null first.
		return isAddedViaAutoProfiler;
	}

	public void setAddedViaAutoProfiler(Boolean isAddedViaAutoProfiler) {
		this.isAddedViaAutoProfiler = isAddedViaAutoProfiler;
	}
}
