#!/usr/bin/env bash
# Run by Maven before compiling: puts the androidx libraries' classes on the class path, packages the
# app's resources with theirs into target/app.apk with Debian's aapt, and compiles their R classes.
set -euo pipefail
cd target
rm -rf aar gen && mkdir -p aar gen classes test-classes/com/android/tools
unzip -qo test-lib/monitor-*.aar classes.jar -d test-lib
res=() packages=()
for f in lib/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt rejects <id name="x"/>; API 29's framework-res.apk has no android:lStar, so core's
    # ColorStateListItem goes without it (the app inflates no colour state lists)
    sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/"android:lStar"/d' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
for f in lib/*.jar; do unzip -qo "$f" -d classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm gen/com/valrivel/recipe2kitchen/R.java # the app's R is the committed src/main/java/.../R.java
javac -nowarn -d classes $(find gen -name R.java)
# Tells Robolectric where the packaged resources and the manifest are.
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/app.apk
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.valrivel.recipe2kitchen
PROPS
