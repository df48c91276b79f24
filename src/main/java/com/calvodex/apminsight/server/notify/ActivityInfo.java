/*
 * A mutable holder passed to NotificationManager.intimate. The action-based constructors stamp the
 * current time and record the enum constant's name as the action; only the resource constructor
 * adds the agent's type and version from the instance, which stay null otherwise. The no-argument
 * constructor and the setters let a caller fill every field itself.
 */
package com.calvodex.apminsight.server.notify;

import com.calvodex.apminsight.server.dao.InstanceInfo;

/**
 * One tracked activity: who, which agent type and version, when, and the action name. The same
 * object may be sent again with another action, so a notifier must copy what it keeps.
 */
public class ActivityInfo {

    private long userId;
    private String agentType;
    private String agentVersion;
    private long time;
    private String action;

    public ActivityInfo() {
    }

    /**
     * The agent type is the instance type's enum name; the version is turned into text with
     * String.valueOf.
     */
    public ActivityInfo(long userId, InstanceInfo ins, NotificationManagerAPI.ResourceAction action) {
        this(userId, action.name());
        this.agentType = ins.getiType().name();
        this.agentVersion = String.valueOf(ins.getAgentVersion());
    }

    public ActivityInfo(long userId, NotificationManagerAPI.AccountAction action) {
        this(userId, action.name());
    }

    public ActivityInfo(long userId, NotificationManagerAPI.ChildMonitorAction action) {
        this(userId, action.name());
    }

    /**
     * Shared by the public action constructors, so every activity made through them is stamped at
     * creation.
     */
    private ActivityInfo(long userId, String action) {
        this.userId = userId;
        this.time = System.currentTimeMillis();
        this.action = action;
    }

    public long getUserId() {
        return userId;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
