#!/usr/bin/env bash
# Android build step that Maven can't do by itself: unpacks the .aar libraries, puts their classes
# beside the app's (pagerslidingtabstrip's moved onto androidx's ViewPager by jarjar), and runs
# aapt over the manifest, res/ and assets/ of the app and the libraries. It writes R.java for the
# app and every library, target/resources.ap_ and the test_config.properties Robolectric reads.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK JARJAR_CLASSPATH
set -euo pipefail
target=$1; framework=$2; jarjar_cp=$3
main=$(cd "$(dirname "$0")/../src/main" && pwd)
unpacked=$target/aars-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(); packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case "$aar" in */test-aars/*) classes=$target/test-classes;; esac
  jar=$dir/classes.jar
  if [[ $name == pagerslidingtabstrip-* ]]; then
    echo 'rule android.support.v4.view.** androidx.viewpager.widget.@1' > "$dir/jarjar.rules"
    java -cp "$jarjar_cp" org.pantsbuild.jarjar.Main process "$dir/jarjar.rules" "$jar" "$dir/classes-androidx.jar"
    jar=$dir/classes-androidx.jar
  fi
  [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 only knows <item type="id" name="x"/> for ids declared in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -I "$framework" \
  -S "$main/res" "${res_args[@]}" -A "$main/assets" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.priralin.dailyconfesson
PROPS
