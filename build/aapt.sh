#!/bin/bash
# Unpacks the AndroidX AARs, generates R with Debian's aapt and writes Robolectric's test config.
# Called by Maven (exec-maven-plugin, generate-sources) from the project root; $1 = framework-res.apk.
set -e
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
PKGS=""
for f in $T/aar-files/*.aar; do
	d=$T/aar/$(basename "$f" .aar)
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -q -o "$f" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" '*.class' -d $T/classes
		[ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
	fi
	[ -d "$d/res" ] && RES="$RES -S $d/res"
	if [ -s "$d/R.txt" ]; then
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
	fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
	--extra-packages "${PKGS#:}" -I "$1" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alnelia.publi
PROPS
