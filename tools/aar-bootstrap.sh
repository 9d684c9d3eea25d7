#!/bin/bash
# Usage: aar-bootstrap.sh <app-pom-dir> <local-repo> <out-dir>
# 1) collects the app's dependency graph (collection only, no artifact download),
# 2) downloads every AAR in it, 3) for AARs referenced with type "jar" (KMP poms do that)
#    installs the AAR's classes.jar as <a>-<v>.jar into the local repo so Maven resolution succeeds,
# 4) extracts res/ + AndroidManifest.xml of every AAR to <out>/aar/<g>_<a>/ and merges all classes
#    into <out>/aar-classes.jar (main scopes) and <out>/aar-test-classes.jar (test scope).
set -euo pipefail
APP=$1; REPO=$2; OUT=$3
MVN="${MVN:-mvn} -B -q"
rm -rf "$OUT/aar" "$OUT/cls-main" "$OUT/cls-test"; mkdir -p "$OUT/aar" "$OUT/cls-main" "$OUT/cls-test" "$OUT/dl"
$MVN -f "$APP/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile="$OUT/tree.txt"
grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[^: ]+:(compile|runtime|test|provided)' "$OUT/tree.txt" | sort -u > "$OUT/nodes.txt"
: > "$OUT/aars.txt"
while IFS=: read -r g a t v s; do
  pom="$REPO/${g//.//}/$a/$v/$a-$v.pom"
  if [ "$t" = aar ] || grep -q '<packaging>aar</packaging>' "$pom" 2>/dev/null; then echo "$g:$a:$t:$v:$s" >> "$OUT/aars.txt"; fi
done < "$OUT/nodes.txt"
# download all AARs with one Maven call (temp pom, no transitives)
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aar-dl</artifactId><version>0</version><dependencies>'
  cut -d: -f1,2,4 "$OUT/aars.txt" | sort -u | while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'; } > "$OUT/dl/pom.xml"
$MVN -f "$OUT/dl/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve >/dev/null
while IFS=: read -r g a t v s; do
  d="$REPO/${g//.//}/$a/$v"; aar="$d/$a-$v.aar"; x="$OUT/aar/${g}_$a"
  mkdir -p "$x"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*.jar' -d "$x" 2>/dev/null || true
  if [ "$t" = jar ] && [ ! -f "$d/$a-$v.jar" ]; then
    if [ -f "$x/classes.jar" ]; then cp "$x/classes.jar" "$d/$a-$v.jar"; else (cd "$x" && mkdir -p e && jar cf "$d/$a-$v.jar" -C e .); fi
    echo "$a-$v.jar>=" >> "$d/_remote.repositories"
  fi
  case "$s" in test) dest="$OUT/cls-test";; *) dest="$OUT/cls-main";; esac
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$dest"; done
done < "$OUT/aars.txt"
jar cf "$OUT/aar-classes.jar" -C "$OUT/cls-main" .
jar cf "$OUT/aar-test-classes.jar" -C "$OUT/cls-test" .
echo "aar-bootstrap: $(cut -d: -f1,2 "$OUT/aars.txt" | sort -u | wc -l) AARs processed"
