Named SQL of AttributeAndThresholdAPI (server/attributes); table apm_agent_communication in schema.sql.

-- name: attributes.get.agent.communication.time
SELECT lastcommunicationtime FROM apm_agent_communication WHERE resourceid = ~0~

-- name: attributes.update.agent.communication.time
REPLACE INTO apm_agent_communication (resourceid, lastcommunicationtime) VALUES (~0~, ~1~)
