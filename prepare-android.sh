#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support library's AARs, makes R.java and the
# resource APK with aapt, and builds the Deezer SDK's stand-in native library.
set -euo pipefail
target=target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$target/native"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
	dir="$target/aar-unpacked/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# Robolectric needs androidx.test:monitor's classes on the test class path.
for aar in "$target"/aar-test/*.aar; do
	unzip -qo "$aar" classes.jar -d "$target/aar-unpacked/test"
	unzip -qo "$target/aar-unpacked/test/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -o "$target/native/libdeezer.so" stubs/deezer.c
