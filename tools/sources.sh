#!/usr/bin/env bash
# Run by the pom in generate-sources: links every file of src/main/java into target/generated-sources/app,
# except those that build-excludes.txt names (one path a line, relative to src/main/java; '#' starts a comment).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/app
rm -rf "$out"; mkdir -p "$out"
sed 's/#.*//; s/[[:space:]]*$//' build-excludes.txt | grep -v '^$' | sed "s|[[:space:]].*||" | sort -u > target/excluded.txt || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | comm -23 - target/excluded.txt | while read -r f; do
  mkdir -p "$out/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$out/$f"
done
echo "sources: $(find "$out" -type l | wc -l) files in the build, $(wc -l < target/excluded.txt) left out"
