#!/usr/bin/env bash
# The start: builds, then runs MainActivity under Robolectric and plays the Dart side's calls.
#   ./start.sh openLiveScreen '{"playlistName":"Demo TV"}' [method ['{args}']] ...
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt
java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
    com.prilevel.player.StartRun "$@"
