#!/usr/bin/env bash
# Ставит MariaDB из пакетов Debian, если её нет, запускает сервер и загружает схему склада.
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
mariadb < schema.sql
