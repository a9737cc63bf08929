#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (the app's onto target/classes, the tests'
# onto target/test-classes) and has aapt make R and target/resources.ap_ from src/main/res and the
# app's AARs' res.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for f in $t/aars/all/*.aar; do
	n=$(basename "$f" .aar)
	d=$t/aar/$n
	unzip -qo "$f" -d "$d"
	out=$t/test-classes
	if [ -e "$t/aars/main/$n.aar" ]; then
		out=$t/classes
		[ -d "$d/res" ] && res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$out"
	done
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
