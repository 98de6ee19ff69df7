#!/usr/bin/env bash
# Starts PostgreSQL on localhost:5432 (password authentication over TCP) with a role and a
# database named lorvivex, and loads db/schema.sql once. Run as root; running it again is harmless.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -n 1)" main
fi
read -r version cluster port status _ <<< "$(pg_lsclusters -h | head -n 1)"
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

as_postgres() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -qAt "$@"; }
[ -n "$(as_postgres -c "select 1 from pg_roles where rolname = 'lorvivex'")" ] ||
    as_postgres -c "create role lorvivex login password 'lorvivex'"
[ -n "$(as_postgres -c "select 1 from pg_database where datname = 'lorvivex'")" ] ||
    as_postgres -c "create database lorvivex owner lorvivex"

export PGPASSWORD=lorvivex
as_lorvivex() { psql -h localhost -p 5432 -U lorvivex -d lorvivex -v ON_ERROR_STOP=1 -qAt "$@"; }
[ "$(as_lorvivex -c "select to_regclass('smnswr_agent') is null")" = f ] || as_lorvivex -f schema.sql
