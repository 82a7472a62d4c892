-- Bookkeeping of the release server's database: data versions of its components and counters.
-- ${clob} and ${blob} stand for the large text and binary types of the database in use.
CREATE TABLE IF NOT EXISTS XLR_COMPONENT_VERSIONS (
    COMPONENT VARCHAR(128) NOT NULL PRIMARY KEY,
    VERSION VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS XLR_SEQUENCES (
    NAME VARCHAR(64) NOT NULL PRIMARY KEY,
    NEXT_VALUE BIGINT NOT NULL
);
