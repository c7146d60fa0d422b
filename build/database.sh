#!/bin/sh
# Makes the bundled language database $1/raw/voidmoon_en___sqlite_xz from its SQL source:
# sqlite3 builds the database file, xz packs it (CRC64 check, read by org.tukaani.xz in DbUpdater).
# Run from the project root; does nothing while the output is newer than the SQL.
set -e
SQL=src/main/sql/voidmoon_en.sql
OUT="$1/raw/voidmoon_en___sqlite_xz"
if [ -f "$OUT" ] && [ ! "$SQL" -nt "$OUT" ]; then exit 0; fi
mkdir -p "$1/raw"
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
sqlite3 -bail "$TMP/voidmoon" < "$SQL"
xz -z -c -T1 --check=crc64 "$TMP/voidmoon" > "$TMP/voidmoon.xz"
mv "$TMP/voidmoon.xz" "$OUT"
