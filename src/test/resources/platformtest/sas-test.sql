Queries for the SAS-range tests.

-- name: sastest.all
SELECT id FROM apm_application ORDER BY id;

-- name: sastest.by.user
SELECT id FROM apm_application WHERE userid = ~0~ OR serverless = 1
