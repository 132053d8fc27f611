#!/bin/sh
# Run by the Maven build in target/: unpacks the support library AARs (androidx.test ones only for
# the tests) and makes R and target/resources.ap_ with Debian's aapt.
# Arguments: the project folder, the framework-res.apk to build against.
set -e
base=$1
rm -rf x; mkdir -p x classes test-classes generated-sources/r
res=''; pkgs=''
for a in aar/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "x/$n"; (cd "x/$n" && jar xf "../../$a")
  case $n in androidx.test*) out=test-classes ;; *) out=classes ;; esac
  if [ -f "x/$n/classes.jar" ]; then (cd $out && jar xf "../x/$n/classes.jar"); fi
  rm -rf $out/META-INF
  case $n in androidx.test*) continue ;; esac
  if [ -d "x/$n/res" ]; then res="$res -S x/$n/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$n/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" -0 wav \
  -I "$2" -J generated-sources/r -F resources.ap_ --extra-packages "${pkgs#:}"
