Named SQL and log queries of the framework tests; text before the first name line is ignored.

-- name: fwtest.insert.item
INSERT INTO fw_test_item (name, score) VALUES ('~0~', ~1~)

-- name: fwtest.insert.item.map
INSERT INTO ~tablename~ (name, score)
VALUES ('~name~', ~score~)

-- name: fwtest.items.from.score
SELECT id, name, score FROM fw_test_item WHERE score >= ~0~ ORDER BY id

-- name: fwtest.logs.by.app
logtype="~0~" and applicationid=~1~ and ~2~

-- name: fwtest.item.name.by.id
SELECT name FROM fw_test_item WHERE id = ~0~
