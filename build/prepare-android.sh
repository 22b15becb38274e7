#!/usr/bin/env bash
# Unpacks the Android library AARs that Maven copied to target/aar, puts their classes on the
# class path (Robolectric's test AARs in target/aar-test-classes, which surefire adds) and runs Debian's aapt to make R
# and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked
mkdir -p $t/aar-unpacked $t/classes $t/aar-test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
	dir=$t/aar-unpacked/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	case $(basename "$aar") in
		androidx.test*) out=$t/aar-test-classes ;;
		*) out=$t/classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; fi
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
	-J $t/generated-sources/r --custom-package com.seltevia.predisatlib \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
