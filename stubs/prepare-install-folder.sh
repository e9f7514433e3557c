#!/bin/bash
# Stand-in for the managed service's own package: lays out its install folder the way that
# package does before the installer runs. It builds the stand-in service beside this script into
# the jar that the init script starts, and puts the serial library from Debian's librxtx-java into
# linux32/ and linux64/.
# Usage: prepare-install-folder.sh [install folder]   (default: the folder main.java hard-codes)
set -e
dir=${1:-/opt/Engetron/PowerSupsOne}
lib=/usr/lib/jni/librxtxSerial.so
[ -f "$lib" ] || { echo "$lib is missing: apt-get install librxtx-java" >&2; exit 1; }
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
javac -d "$build" "$(dirname "$0")/PowerSupsOneGerente.java"
mkdir -p "$dir/linux32" "$dir/linux64"
jar --create --file "$dir/PowerSupsOne.Gerente.jar" --main-class powersupsone.gerente.PowerSupsOneGerente -C "$build" .
cp "$lib" "$dir/linux32/"
cp "$lib" "$dir/linux64/"
