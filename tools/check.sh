#!/usr/bin/env bash
# Helpers' compile check: links the resources and javac-compiles every Java source into a temp folder.
cd "$(dirname "$0")/.." || exit 1
exec 9>/tmp/stickers-check.lock
flock 9
python3 tools/res.py . || { echo "RESOURCE LINK FAILED"; exit 1; }
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' > "$out/files.txt"
flock -u 9
javac -nowarn -proc:none -Xmaxerrs 10000 -encoding UTF-8 -d "$out/classes" \
  -cp "$(cat target/jarcp.txt):target/aar-classes" @"$out/files.txt" 2>&1 | grep -v '^Note:'

rm -rf "$out"
