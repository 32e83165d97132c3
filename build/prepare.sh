#!/usr/bin/env bash
# Run by pom.xml in generate-sources: copies the artifacts of build/deps.txt, unpacks their classes
# onto the class paths (AARs' classes.jar too), makes R and the resource apk with Debian's aapt and
# writes Robolectric's test config. Argument: the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; D=$T/deps; M2=$1
mkdir -p "$D" "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp" "$T/assets" "$T/generated-sources/r"

if [ ! -f "$D/done" ] || [ build/deps.txt -nt "$D/done" ]; then
  rm -rf "$D"; mkdir -p "$D/aar"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
    grep -v '^#' build/deps.txt | while read -r coord scope; do
      IFS=: read -r g a v <<< "${coord%@aar}"
      type=jar; [ "$coord" != "${coord%@aar}" ] && type=aar
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><outputDirectory>$D/${scope:-main}</outputDirectory></artifactItem>"
    done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > "$D/pom.xml"
  mvn -q -B -Dmaven.repo.local="$M2" -f "$D/pom.xml" dependency:copy
  for f in "$D"/main/* "$D"/test/*; do
    out=$T/classes; [ "$(basename "$(dirname "$f")")" = test ] && out=$T/test-classes
    if [ "${f%.aar}" = "$f" ]; then unzip -qo "$f" -d "$out"; continue; fi
    x=$D/aar/$(basename "$f" .aar); mkdir -p "$x"; unzip -qo "$f" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    # aapt (API 29) reads neither <id name=""/> nor android:lStar
    [ -d "$x/res" ] && find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' -e 's# android:lStar="[^"]*"##g' {} +
  done
  touch "$D/done"
fi

res=(-S src/main/res); pkgs=()
for x in "$D"/aar/*; do
  [ -d "$x/res" ] && res+=(-S "$x/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.fennofen.rondapp
EOF
echo "org.robolectric\:android-all\:15-robolectric-14663667-2=$M2/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar" \
  > "$T/test-classes/robolectric-deps.properties"
