#!/usr/bin/env bash
# Checks not-built.txt: copies the tree to SCRATCH (default target/peel), lets every file in, and
# drops the files with compile errors until the rest compiles. SCRATCH/excluded.txt is then the
# set of files that can't compile with the rest; a file on not-built.txt that isn't in it compiles
# and belongs off the list. Slow: a full compile per round.
set -u
src=$(cd "$(dirname "$0")/.." && pwd)
work=${1:-$src/target/peel}
rm -rf "$work"; mkdir -p "$work"
(cd "$src" && tar -cf - --exclude=./target --exclude=./.git .) | (cd "$work" && tar -xf -)
cd "$work"
sed -i 's|<compilerArgs><arg>-nowarn</arg></compilerArgs>|<compilerArgs><arg>-nowarn</arg><arg>-Xmaxerrs</arg><arg>100000</arg></compilerArgs>|' pom.xml
: > excluded.txt
for round in $(seq 1 60); do
  cp excluded.txt not-built.txt
  mvn -B -q -o compile > log.txt 2>&1
  if ! grep -q ERROR log.txt; then echo "round $round: compiles"; break; fi
  grep -oE "built-src/[^:]+\.(kt|java)" log.txt | sed 's|built-src/||' | sort -u > bad.txt
  if [ ! -s bad.txt ]; then echo "errors outside the sources:"; tail -20 log.txt; exit 1; fi
  echo "round $round: $(wc -l < bad.txt) files with errors"
  sort -u excluded.txt bad.txt -o excluded.txt
done
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$src/not-built.txt" | grep -v '^$' | sort -u | comm -23 - excluded.txt
