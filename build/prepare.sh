#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes), then lets aapt
# make R.java and the resource package from the manifest and res/, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res_args=()
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$base/$aar")
    [ -f "$dir/classes.jar" ] && (cd $t/classes && jar xf "$base/$dir/classes.jar")
    rm -rf $t/classes/META-INF
  fi
  # the support library's attrs clash with androidx core's, and ViewPager needs no resources
  case "$name" in viewpager-*|support-*|*-28.0.0) continue ;; esac
  # each library whose res is merged gets its own R, as its classes read it under their package
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res") && packages+=($(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/vcam.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/vcam.ap_
android_custom_package=com.ZENDAVEL.NVR.Vcam
PROPS
