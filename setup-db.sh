#!/usr/bin/env bash
# Creates the program's PostgreSQL database on this machine (settings: webapp/src/main/webapp/WEB-INF/database.properties):
# installs PostgreSQL from Debian's packages if it is missing, starts it, and (re)creates the
# database bridalix owned by user bridalix (password bridalix) with the base schema.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v pg_lsclusters >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
read -r ver cluster port status _ < <(pg_lsclusters --no-header | head -1)
[ "$status" = online ] || pg_ctlcluster "$ver" "$cluster" start
psql_su() { su postgres -c "psql -v ON_ERROR_STOP=1 -q -p $port $*"; }
psql_su "-c \"DROP DATABASE IF EXISTS bridalix\""
psql_su "-c \"DROP ROLE IF EXISTS bridalix\""
psql_su "-c \"CREATE ROLE bridalix LOGIN PASSWORD 'bridalix'\""
psql_su "-c \"CREATE DATABASE bridalix OWNER bridalix\""
PGPASSWORD=bridalix psql -v ON_ERROR_STOP=1 -q -h localhost -p "$port" -U bridalix -d bridalix \
  -f core/src/main/resources/sql/postgresql/schema.sql
echo "database bridalix ready on port $port"
