#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin), from the project's root:
#  1. links every file of src/main/java except those in excluded-sources.txt into target/src-included,
#  2. unpacks the AARs that maven-dependency-plugin copied to target/aars: classes.jar (and libs/*.jar)
#     into target/classes (test-only AARs into target/test-classes), their res into target/aar-res,
#  3. runs Debian's aapt v1 over the app's and the libraries' resources: target/out.ap_ and R.java for
#     travel.opas.client and every library package (target/generated-sources/r),
#  4. writes Robolectric's test_config.properties,
#  5. compiles the AIDL stand-in (stubs/aidl) with Debian's aidl into target/generated-sources/aidl.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
ROOT=$(pwd)
T=$ROOT/target
SRC=$ROOT/src/main/java

# 1. the sources in the build
rm -rf "$T/src-included"
mkdir -p "$T/src-included"
(cd "$SRC" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$T/all-sources.txt"
# a local, untracked dev-excluded.txt stands in for the list while a whole area is being mended
EXCLUDES=$ROOT/excluded-sources.txt
[ -f "$ROOT/dev-excluded.txt" ] && EXCLUDES=$ROOT/dev-excluded.txt
grep -v '^\s*\(#\|$\)' "$EXCLUDES" | sort > "$T/excluded.txt" || true
comm -23 "$T/all-sources.txt" "$T/excluded.txt" | while IFS= read -r f; do
  mkdir -p "$T/src-included/$(dirname "$f")"
  ln -s "$SRC/$f" "$T/src-included/$f"
done

# 2. the AARs
unpack() { # $1 aar dir, $2 classes dir
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    fi
    [ -e "$2/.unpacked-$name" ] && { echo "$name"; continue; }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      # 11: none of the -x names was in the jar
      unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
        'module-info.class' 2>/dev/null || [ $? -eq 11 ]
    done
    touch "$2/.unpacked-$name"
    echo "$name"
  done
}
unpack "$T/aars/main" "$T/classes" > "$T/aars-main.txt"
unpack "$T/aars/test" "$T/test-classes" > /dev/null

# library resources, copied with the three rewrites aapt v1 needs
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
RES_ARGS=()
PACKAGES=()
while IFS= read -r name; do
  dir=$T/aar-x/$name
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"|\1|g' \
      -e 's|(<attr) format="[^"]*"([^>]*name="android:)|\1\2|g' {} +
    find "$T/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    RES_ARGS+=(-S "$T/aar-res/$name")
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done < "$T/aars-main.txt"

# 3. aapt, on a copy of the manifest whose app-link hosts (${linkHost}) are the host family that the app's link
#    matcher reads, RequestBuilderModel1_2.getCurrentAuthority's production host
LINK_HOST=$(sed -n '/getCurrentAuthority()/,/^    }/s/.*return "\([^"]*\)";.*/\1/p' \
  "$SRC/travel/opas/client/model/v1_2/RequestBuilderModel1_2.java" | tail -1)
sed "s/\${linkHost}/$LINK_HOST/g" "$ROOT/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# travel.opas.client.ui.base.R: AdFreeNudgeActivity reads its content_container as a module R
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" travel.opas.client.ui.base | sort -u | paste -sd: -)
ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$EXTRA" \
  -M "$T/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" -F "$T/out.ap_"

# 4. Robolectric reads the packaged resources in its default (binary) mode
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/out.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_custom_package=travel.opas.client
EOF

# 5. the AIDL stand-in: the billing service interface that GooglePlayBillingServiceClient binds to
rm -rf "$T/generated-sources/aidl"; mkdir -p "$T/generated-sources/aidl"
aidl -I"$ROOT/stubs/aidl" -o"$T/generated-sources/aidl" "$ROOT/stubs/aidl/com/android/vending/billing/IInAppBillingService.aidl"

# 6. the stand-in servers' certificate, trust store and map tiles
bash "$ROOT/stubs/server/prepare.sh"
