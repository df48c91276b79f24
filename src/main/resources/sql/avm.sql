Named SQL of the vulnerability-service stand-in (stubs/VulnerabilityServiceStub); tables in schema.sql.
~0~ of the dependency statements is the kind, 'purl' or 'cpe'.

-- name: avmstub.add.dependency
INSERT IGNORE INTO apm_avm_dependency (kind, identifier) VALUES ('~0~', '~1~')

-- name: avmstub.get.dependency
SELECT dependencyid, criticalcvecount, highcvecount, mediumcvecount, lowcvecount FROM apm_avm_dependency
WHERE kind = '~0~' AND identifier = '~1~'

-- name: avmstub.get.identifiers.byids
SELECT identifier, dependencyid FROM apm_avm_dependency WHERE kind = '~0~' AND dependencyid IN (~1~)

-- name: avmstub.set.cve.counts
INSERT INTO apm_avm_dependency (kind, identifier, criticalcvecount, highcvecount, mediumcvecount, lowcvecount)
VALUES ('~0~', '~1~', ~2~, ~3~, ~4~, ~5~)
ON DUPLICATE KEY UPDATE criticalcvecount = ~2~, highcvecount = ~3~, mediumcvecount = ~4~, lowcvecount = ~5~

-- name: avmstub.add.instance.dependency
INSERT INTO ~0~ (appid, instanceid, dependencyid, filepath, firstdetectedtime, vulnerabilitystatus)
VALUES (~1~, ~2~, ~3~, '~4~', ~5~, '~6~')

-- name: avmstub.set.last.scanned
REPLACE INTO apm_avm_dependency_scan (instanceid, dependencyid, appid, lastscannedtime) VALUES (~0~, ~1~, ~2~, ~3~)

-- name: avmstub.set.last.insert
INSERT INTO apm_avm_instance (instanceid, lastinserttime) VALUES (~0~, ~1~) ON DUPLICATE KEY UPDATE lastinserttime = ~1~

-- name: avmstub.set.last.update
INSERT INTO apm_avm_instance (instanceid, lastupdatetime) VALUES (~0~, ~1~) ON DUPLICATE KEY UPDATE lastupdatetime = ~1~

-- name: avmstub.get.last.report
SELECT GREATEST(lastinserttime, lastupdatetime) FROM apm_avm_instance WHERE instanceid = ~0~

-- name: avmstub.add.alert.type
INSERT IGNORE INTO apm_avm_alert_type (userid, createdtime) VALUES (~0~, ~1~)
