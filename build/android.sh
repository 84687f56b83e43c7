#!/usr/bin/env bash
# Does the Android build's part that Maven lacks: unpacks the AARs' classes onto the class paths,
# makes R classes and the resource apk with Debian's aapt, writes Robolectric's test config and
# builds the stand-in voice library of stubs/. Arguments: target folder, JDK home (JNI headers).
set -euo pipefail
T=$1; JDK=$2; A=$T/android; X=$A/x
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

unpack() { # $1: aar folder, $2: classes folder
  local aar name
  for aar in "$A/aar/$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [[ $1 == test && -f $A/aar/main/$name.aar ]] && continue
    [[ -f $X/$name/.done ]] && continue
    rm -rf "${X:?}/$name"; mkdir -p "$X/$name"
    unzip -q -o "$aar" -d "$X/$name"
    for jar in "$X/$name/classes.jar" "$X/$name"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    echo "$1" > "$X/$name/.done"
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# aapt v1 reads neither <id name/> nor android:lStar (framework-res is API 29).
res=(); packages=()
for d in "$X"/*/; do
  [[ -d $d/res ]] || continue
  if [[ ! -f $d/.fixed ]]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar"/>#g' {} +
    if grep -rqs 'android_lStar' "$d/res"/values*/; then
      mkdir -p "$d/res/values"; printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$d/res/values/lstar.xml"
    fi
    find "$d/res" -path '*/color*/*.xml' -exec sed -i -E 's#android:lStar="[^"]*"##g' {} +
    touch "$d/.fixed"
  fi
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
M=src/main/AndroidManifest.xml; APK=$A/resources.apk
if [[ ! -f $APK || -n $(find "$M" src/main/assets build/android.sh pom.xml -newer "$APK" 2>/dev/null | head -n1) ]]; then
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$M" "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}" | tr -s ':')" -F "$APK"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$M
android_resource_apk=$APK
android_custom_package=ru.fenrira
PROPS

# The stand-in of the built-in voice engine's native library (stubs/voice).
if [[ stubs/voice/bookreader.c -nt $T/native/libbookreader.so ]]; then
  gcc -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" stubs/voice/bookreader.c -o "$T/native/libbookreader.so"
fi
