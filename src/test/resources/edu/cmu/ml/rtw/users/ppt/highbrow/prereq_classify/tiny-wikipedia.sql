-- A two-page Wikipedia in JWPL's tables (the layout of JWPL's Hibernate mappings).
CREATE TABLE MetaData (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, language VARCHAR(255), disambiguationCategory VARCHAR(255),
  mainCategory VARCHAR(255), nrofPages BIGINT, nrofRedirects BIGINT, nrofDisambiguationPages BIGINT, nrofCategories BIGINT, version VARCHAR(255));
CREATE TABLE Page (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, pageId INT UNIQUE, name VARCHAR(255), text LONGTEXT, isDisambiguation BIT);
CREATE TABLE page_inlinks (id BIGINT NOT NULL, inLinks INT);
CREATE TABLE page_outlinks (id BIGINT NOT NULL, outLinks INT);
CREATE TABLE page_categories (id BIGINT NOT NULL, pages INT);
CREATE TABLE page_redirects (id BIGINT NOT NULL, redirects VARCHAR(255));
CREATE TABLE Category (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, pageId INT UNIQUE, name VARCHAR(255));
CREATE TABLE category_inlinks (id BIGINT NOT NULL, inLinks INT);
CREATE TABLE category_outlinks (id BIGINT NOT NULL, outLinks INT);
CREATE TABLE category_pages (id BIGINT NOT NULL, pages INT);
CREATE TABLE PageMapLine (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), pageID INT, stem VARCHAR(255), lemma VARCHAR(255));

INSERT INTO MetaData VALUES (1, 'english', 'Disambiguation', 'Contents', 2, 0, 0, 2, '1.0');
INSERT INTO Page VALUES (1, 10, 'Derivative', 'The derivative is a core idea of [[Calculus|calculus]] .\n\n== History ==\nNewton and Leibniz studied rates of change .', 0),
  (2, 20, 'Calculus', 'Calculus studies change .\n\n== Topics ==\nIt has limits and integrals .', 0);
INSERT INTO page_outlinks VALUES (1, 20);
INSERT INTO page_inlinks VALUES (2, 10);
INSERT INTO Category VALUES (1, 100, 'Differential_calculus'), (2, 200, 'Calculus');
INSERT INTO page_categories VALUES (1, 100), (2, 200);
INSERT INTO category_pages VALUES (1, 10), (2, 20);
INSERT INTO PageMapLine VALUES (1, 'Derivative', 10, NULL, NULL), (2, 'Calculus', 20, NULL, NULL);
