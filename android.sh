#!/bin/sh
# Run by Maven in generate-sources, after the dependency plugin wrote target/cp-main.txt and
# target/cp-test.txt: unpacks each AAR, writes kotlinc's class paths (each .aar replaced by its
# classes.jar and libs), unpacks all classes.jar for surefire, makes R with Debian's aapt and
# writes Robolectric's test_config.properties.
set -e
A=$(pwd)/target/aar
mkdir -p $A target/aar-classes target/generated-sources/r target/classes target/test-classes/com/android/tools
jars() {
  cp=
  for f in $(tr ':' ' ' < "$1"); do
    case $f in
      *.aar)
        d=$A/$(basename "$f" .aar)
        if [ ! -d "$d" ]; then
          unzip -qo "$f" -d "$d"
          unzip -qo "$d/classes.jar" -d target/aar-classes
          # Debian's aapt is aapt v1 on API 29's framework: no <id/> tag and no android:lStar.
          if [ -d "$d/res" ]; then find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +; fi
        fi
        for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then cp=$cp:$j; fi; done ;;
      *) cp=$cp:$f ;;
    esac
  done
  echo "${cp#:}"
}
echo "-classpath $(jars target/cp-main.txt)" > target/main.args
echo "-classpath $(pwd)/target/classes:$(jars target/cp-test.txt)" > target/test.args

res= pkgs=
for d in $A/*; do
  if [ -s "$d/R.txt" ]; then pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J target/generated-sources/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/generated-sources/r -name '*.java')

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$(pwd)/target/resources.ap_
android_custom_package=com.example.smartkiosk
EOF
