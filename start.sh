#!/usr/bin/env bash
# The start command: builds, then runs the launcher (start/start/Start.kt) under Robolectric with
# the terminal attached.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests process-test-classes dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath
exec java -Xmx3g -XX:-IncrementalInline --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djna.library.path=target/native -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/start.classpath)" \
  org.junit.runner.JUnitCore start.Start
