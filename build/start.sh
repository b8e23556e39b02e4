#!/usr/bin/env bash
# The app's start: builds, then opens the app under Robolectric and reads commands from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.dranotia.barometer.domain.main.Console
