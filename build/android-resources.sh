#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied under TARGET/aar, puts their classes on the
# class paths (target/classes, target/test-classes) and links the app's and the libraries' res/
# with Debian's aapt into TARGET/generated-sources/r (R.java) and TARGET/resources.ap_.
set -euo pipefail
target=$1
unpacked=$target/aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar/res"
res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # Exit 1 is a warning only, e.g. WebRTC's empty classes.jar.
      [ ! -f "$jar" ] || unzip -qqo "$jar" -d "$classes" -x 'module-info.class' >/dev/null 2>&1 || [ $? -le 11 ]
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither <id name="x"/> nor android:lStar.
      rm -rf "$target/aar/res/$name"
      cp -r "$dir/res" "$target/aar/res/$name"
      find "$target/aar/res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res_args+=(-S "$target/aar/res/$name")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
