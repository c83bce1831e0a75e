#!/bin/bash
# Build step (run by Maven at generate-sources): unpacks the androidx AARs that Maven copied to
# target/aars, links the app's and their resources with aapt into target/resources.ap_, writes the
# libraries' R classes to target/gen and puts the libraries' classes on the class path.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes test-classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  to=classes; [[ $d == */monitor-* || $d == */espresso-* ]] && to=test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$to"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# Debian's framework-res (API 29) predates the foreground service type "microphone" (API 30).
sed 's/ android:foregroundServiceType="microphone"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F resources.ap_
rm gen/com/jalritec/app/R.java
