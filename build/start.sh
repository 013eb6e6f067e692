#!/usr/bin/env bash
# The start (README): builds, then runs the app under Robolectric; commands come from standard input.
# An optional argument gives Robolectric qualifiers for the screen, e.g. w960dp-h600dp-land.
set -eu
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath </dev/null
exec java -Dstart.qualifiers="${1:-}" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" io.github.lantevik.cardeck.StartKt
