-- Builds src/main/assets/brain.db from the region pages: run in stubs/pages as
-- sqlite3 ../../src/main/assets/brain.db < ../brain.sql
CREATE VIRTUAL TABLE pages USING fts3(title, view, body);
INSERT INTO pages
  SELECT substr(page, 5, instr(page, '</h2>') - 5), substr(name, 3, length(name) - 7),
    trim(replace(replace(replace(replace(page, '<h2>', ''), '</h2>', ' '), '<p>', ''), '</p>', ''))
  FROM (SELECT name, CAST(data AS TEXT) AS page FROM fsdir('.'))
  WHERE name LIKE '%.html' AND substr(name, 3, 1) <> '_' ORDER BY name;
