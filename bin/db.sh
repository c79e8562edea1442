#!/usr/bin/env bash
# Makes sure the project's MariaDB server runs and holds the database.
#
#   bash bin/db.sh           ensure the server runs, the database and its user exist (loads the
#                            schema only when the database is new)
#   bash bin/db.sh --reset   the same, but drops the database and loads the schema again
#
# Settings come from conf/database.properties (db.host, db.port, db.name, db.user, db.password).
# When no server answers on db.port, a server of our own is started from <repo>/db/data (created
# with mariadb-install-db when empty), listening on 127.0.0.1:db.port and on <repo>/db/mysqld.sock,
# logging to <repo>/db/mysqld.log. Root access goes through that socket (unix_socket auth).
# MariaDB is installed from Debian's packages when it is missing. Works from any directory.
set -euo pipefail

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
PROPS="$REPO/conf/database.properties"
SCHEMA="$REPO/src/main/resources/sql/schema.sql"
DBDIR="$REPO/db"
DATADIR="$DBDIR/data"
SOCK="$DBDIR/mysqld.sock"
PIDFILE="$DBDIR/mysqld.pid"
LOG="$DBDIR/mysqld.log"
# The code's SQL is MySQL-5-era: lax inserts (no STRICT_*), backslash escapes in literals.
SQL_MODE="ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION"
START_WAIT_SECONDS=90

say() { echo "db.sh: $*"; }
fail() { echo "db.sh: ERROR: $*" >&2; exit 1; }

usage() {
    echo "usage: bash bin/db.sh [--reset]"
}

RESET=0
for arg in "$@"; do
    case "$arg" in
        --reset) RESET=1 ;;
        -h|--help) usage; exit 0 ;;
        *) usage >&2; exit 2 ;;
    esac
done

# ---------------------------------------------------------------- settings
[ -f "$PROPS" ] || fail "missing $PROPS"

prop() {
    # Last "key=value" line for the exact key; blanks around key and value are dropped.
    awk -v k="$1" '
        /^[ \t]*[#!]/ { next }
        index($0, "=") > 0 {
            key = substr($0, 1, index($0, "=") - 1); gsub(/^[ \t]+|[ \t]+$/, "", key)
            if (key == k) { v = substr($0, index($0, "=") + 1); gsub(/^[ \t]+|[ \t\r]+$/, "", v); val = v }
        }
        END { print val }' "$PROPS"
}

DB_HOST="$(prop db.host)"
DB_PORT="$(prop db.port)"
DB_NAME="$(prop db.name)"
DB_USER="$(prop db.user)"
DB_PASS="$(prop db.password)"

[ -n "$DB_HOST" ] || DB_HOST=localhost
[[ "$DB_PORT" =~ ^[0-9]+$ ]] || fail "db.port must be a number (got '$DB_PORT')"
[[ "$DB_NAME" =~ ^[A-Za-z0-9_]+$ ]] || fail "db.name must be letters, digits or _ (got '$DB_NAME')"
[[ "$DB_USER" =~ ^[A-Za-z0-9_]+$ ]] || fail "db.user must be letters, digits or _ (got '$DB_USER')"

# Host for TCP checks: "localhost" would make the client use a socket.
CHECK_HOST="$DB_HOST"
[ "$CHECK_HOST" = "localhost" ] && CHECK_HOST=127.0.0.1

# SQL string literal body: backslashes and quotes doubled (backslash escapes are on).
sql_str() { printf '%s' "$1" | sed -e 's/\\/\\\\/g' -e "s/'/''/g"; }

# ---------------------------------------------------------------- programs
find_prog() {
    local c
    for c in "$@"; do
        if command -v "$c" >/dev/null 2>&1; then command -v "$c"; return 0; fi
        if [ -x "/usr/sbin/$c" ]; then echo "/usr/sbin/$c"; return 0; fi
        if [ -x "/usr/bin/$c" ]; then echo "/usr/bin/$c"; return 0; fi
    done
    return 1
}

locate_programs() {
    SERVER="$(find_prog mariadbd mysqld || true)"
    CLIENT="$(find_prog mariadb mysql || true)"
    ADMIN="$(find_prog mariadb-admin mysqladmin || true)"
    INSTALL_DB="$(find_prog mariadb-install-db mysql_install_db || true)"
}

locate_programs
if [ -z "$SERVER" ] || [ -z "$CLIENT" ] || [ -z "$ADMIN" ] || [ -z "$INSTALL_DB" ]; then
    say "MariaDB is missing; installing mariadb-server and mariadb-client"
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server mariadb-client
    locate_programs
    [ -n "$SERVER" ] && [ -n "$CLIENT" ] && [ -n "$ADMIN" ] && [ -n "$INSTALL_DB" ] \
        || fail "MariaDB programs still missing after the install"
fi

if [ "$(id -u)" -eq 0 ]; then RUN_USER=root; else RUN_USER="$(id -un)"; fi

# ---------------------------------------------------------------- helpers
ping_socket() { [ -S "$SOCK" ] && "$ADMIN" --no-defaults --protocol=SOCKET --socket="$SOCK" --connect-timeout=2 ping >/dev/null 2>&1; }
# mysqladmin ping exits 0 whenever a server answers, even when it refuses the login.
ping_port() { "$ADMIN" --no-defaults --protocol=TCP --host="$CHECK_HOST" --port="$DB_PORT" --connect-timeout=2 ping >/dev/null 2>&1; }
root_sql() { "$CLIENT" --no-defaults --protocol=SOCKET --socket="$SOCK" --user="$RUN_USER" "$@"; }
app_login_ok() {
    MYSQL_PWD="$DB_PASS" "$CLIENT" --no-defaults --protocol=TCP --host="$CHECK_HOST" --port="$DB_PORT" \
        --user="$DB_USER" --connect-timeout=5 --batch --skip-column-names \
        --execute="SELECT 1" "$DB_NAME" >/dev/null 2>&1
}
log_tail() { [ -f "$LOG" ] && tail -n 40 "$LOG" >&2 || true; }

start_server() {
    mkdir -p "$DATADIR"
    local fresh=0
    if [ -z "$(ls -A "$DATADIR")" ]; then
        say "initialising data directory $DATADIR"
        "$INSTALL_DB" --no-defaults --user="$RUN_USER" --datadir="$DATADIR" \
            --lower-case-table-names=1 --auth-root-authentication-method=socket --skip-test-db \
            >>"$LOG" 2>&1 || { log_tail; fail "mariadb-install-db failed (log: $LOG)"; }
        fresh=1
    fi
    rm -f "$SOCK" "$SOCK.lock" "$PIDFILE"
    say "starting MariaDB on 127.0.0.1:$DB_PORT (log: $LOG)"
    setsid nohup "$SERVER" --no-defaults --user="$RUN_USER" \
        --datadir="$DATADIR" --socket="$SOCK" --pid-file="$PIDFILE" \
        --port="$DB_PORT" --bind-address=127.0.0.1 \
        --lower-case-table-names=1 --local-infile=1 --default-storage-engine=InnoDB \
        --sql-mode="$SQL_MODE" \
        --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
        --log-error="$LOG" </dev/null >>"$LOG" 2>&1 &
    local waited=0
    until ping_socket; do
        if [ "$waited" -ge "$START_WAIT_SECONDS" ]; then
            log_tail
            fail "MariaDB did not answer within ${START_WAIT_SECONDS}s (log: $LOG)"
        fi
        sleep 1
        waited=$((waited + 1))
    done
    say "MariaDB is up (pid $(cat "$PIDFILE" 2>/dev/null || echo '?'))"
    if [ "$fresh" -eq 1 ]; then
        # No anonymous accounts: they would shadow the application user.
        root_sql --execute="DELETE FROM mysql.global_priv WHERE User=''; FLUSH PRIVILEGES;" \
            || fail "could not remove anonymous accounts"
    fi
}

# ---------------------------------------------------------------- server
if ping_socket; then
    OWN_SERVER=1
elif ping_port; then
    # Some other server holds the port; use it only if it already serves our database.
    OWN_SERVER=0
    if [ "$RESET" -eq 1 ]; then
        fail "a server not started by this script answers on port $DB_PORT; cannot --reset it"
    fi
    if app_login_ok; then
        say "a server on port $DB_PORT already serves database '$DB_NAME' to '$DB_USER'; nothing to do"
        exit 0
    fi
    fail "a server not started by this script answers on port $DB_PORT, and '$DB_USER' cannot use '$DB_NAME' there"
else
    OWN_SERVER=0
    start_server
    OWN_SERVER=1
fi

# ---------------------------------------------------------------- database and user
db_exists() {
    [ "$(root_sql --batch --skip-column-names \
        --execute="SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME='$DB_NAME'")" != "0" ]
}

LOAD_SCHEMA=0
if [ "$RESET" -eq 1 ] && db_exists; then
    say "dropping database $DB_NAME"
    root_sql --execute="DROP DATABASE \`$DB_NAME\`"
fi
if ! db_exists; then
    say "creating database $DB_NAME"
    root_sql --execute="CREATE DATABASE \`$DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci"
    LOAD_SCHEMA=1
fi

if ! app_login_ok; then
    say "creating user '$DB_USER' for localhost and 127.0.0.1"
    PASS_SQL="$(sql_str "$DB_PASS")"
    {
        for h in localhost 127.0.0.1; do
            echo "CREATE USER IF NOT EXISTS '$DB_USER'@'$h' IDENTIFIED BY '$PASS_SQL';"
            echo "ALTER USER '$DB_USER'@'$h' IDENTIFIED BY '$PASS_SQL';"
            echo "GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'$h';"
        done
        echo "FLUSH PRIVILEGES;"
    } | root_sql || fail "could not create user '$DB_USER'"
    app_login_ok || fail "user '$DB_USER' still cannot log in to '$DB_NAME' on $CHECK_HOST:$DB_PORT"
fi

if [ "$LOAD_SCHEMA" -eq 1 ]; then
    [ -f "$SCHEMA" ] || fail "missing $SCHEMA"
    say "loading $SCHEMA"
    root_sql --database="$DB_NAME" <"$SCHEMA" || fail "the schema did not load"
    say "schema loaded: $(root_sql --batch --skip-column-names --execute="SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA='$DB_NAME'") tables"
else
    say "server up, database '$DB_NAME' present, user '$DB_USER' can log in; nothing to do"
fi
