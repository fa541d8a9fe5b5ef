#!/usr/bin/env bash
# The build's resource step (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar (main ones into target/classes, test-only ones into target/test-classes), links
# src/main/res with the main AARs' res through Debian's aapt into target/resources.ap_, compiles
# the libraries' R classes and tells Robolectric where the resources are.
set -eu
t=target; gen=$t/generated-sources/aapt
rm -rf $t/aar-unpacked $gen
mkdir -p $gen $t/aar-unpacked $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for scope in main test; do
  for aar in $t/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar); dir=$t/aar-unpacked/$name
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    [ $scope = test ] && continue
    if [ -d "$dir/res" ]; then
      # aapt1 refuses <id name="x"/> in values.
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
      res+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -m -J $gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The committed R.java is the app's R.
rm $gen/top/belretix/ajhir/R.java
# copy-dependencies never deletes old copies: start afresh next build.
rm -rf $t/aar
javac -nowarn -d $t/classes $(find $gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=top.belretix.ajhir
PROPS
