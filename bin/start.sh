#!/usr/bin/env bash
# Starts the server: makes sure MariaDB runs (bin/db.sh), builds the server when it is not built
# yet, then runs QoSMonitor.main from bin/ with the repository root as server home. Extra
# arguments go to QoSMonitor.main; system properties (e.g. -Dhttp.port=8080, -Dsnmp.port=8001)
# can be given in JAVA_OPTS. Stop it with Ctrl-C or a TERM signal: the shutdown hook stops each part.
set -euo pipefail
HOME_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
bash "$HOME_DIR/bin/db.sh"
if [ ! -f "$HOME_DIR/target/classpath.txt" ] || [ ! -f "$HOME_DIR/target/native/libsniffer.so" ]; then
    (cd "$HOME_DIR" && mvn -B -q -DskipTests package)
fi
# the licence upload (LicenseViewController) saves its file in licenses/
mkdir -p "$HOME_DIR/licenses"
# the folders of the server home the code writes to and lists (DBCleanUpTask lists vqindex/Calls)
mkdir -p "$HOME_DIR/vqdata" "$HOME_DIR/vqindex/Calls" "$HOME_DIR/packets"
cd "$HOME_DIR/bin"
exec java -DreportFolder=reports -DluceneSearch=1000 ${JAVA_OPTS:-} -Dserver.home=.. -Dserver.dir=.. -Djava.library.path=../target/native \
    -cp "../target/classes:$(cat ../target/classpath.txt)" com.adventnet.voip.server.qos.QoSMonitor "$@"
