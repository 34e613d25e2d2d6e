-- The KB browser tables that SQLFeedbackToSS reads (as its queries use them), with some feedback.
CREATE TABLE prefixmap (browserid VARCHAR(64) PRIMARY KEY, prefix VARCHAR(64));
CREATE TABLE t1_entities (eid INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE t1_predicates (pid INT PRIMARY KEY, name VARCHAR(255), relation BOOLEAN);
CREATE TABLE t1_facts (fid INT PRIMARY KEY, arg1 INT, pid INT, arg2 INT NULL, iteration INT);
CREATE TABLE t1_feedback (fid INT PRIMARY KEY, fbstr TEXT);
CREATE TABLE t1_pfeedback (pid INT PRIMARY KEY, fbstr TEXT);
INSERT INTO prefixmap VALUES ('default', 't1_');
INSERT INTO t1_entities VALUES (1, 'concept:athlete:bob'), (2, 'concept:city:pittsburgh001'), (3, 'concept:person:mary');
INSERT INTO t1_predicates VALUES (1, 'city', FALSE), (2, 'livesin', TRUE);
INSERT INTO t1_facts VALUES (10, 1, 2, 2, 7), (11, 3, 1, NULL, 6);
INSERT INTO t1_feedback VALUES
  (10, 'ann||+||2026-01-05T10:00:00 bob||x||2020-01-01T10:00:00'),
  (11, 'ann||-||2026-01-06T10:00:00');
INSERT INTO t1_pfeedback VALUES (2, 'ann||dt+=concept:mary=concept:boston||2026-01-07T10:00:00');
