#!/usr/bin/env bash
# Lays out the AARs that Maven resolved (target/aar/main, target/aar/test) and makes R with aapt.
# - Each main AAR's classes.jar and libs/*.jar go into target/classes, a test-only AAR's into
#   target/test-classes: Maven puts no AAR on a class path.
# - aapt links src/main/res (first) and the AARs' res against Debian's framework-res.apk into
#   target/resources.ap_, which Robolectric reads, and writes R for the app package, com.evdavia.mwl
#   and each AAR's package. androidx.core and com.evdavia.lib.protobuf keep their given R files.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/x" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=(com.evdavia.mwl)
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/x/$name"
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in */main/*) classes="$target/classes" ;; *) classes="$target/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    case "$aar" in */test/*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name=".."/> in values, which newer tools write.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case "$package" in ""|androidx.core|com.evdavia.lib.protobuf) ;; *) packages+=("$package") ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
