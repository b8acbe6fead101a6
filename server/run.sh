#!/usr/bin/env bash
# Starts MiniHttpServer on port 9654 with server/miniserver.conf, its paths made absolute for this checkout.
cd "$(dirname "$0")/.."
sed "s|@HERE@|$PWD/server|g" server/miniserver.conf > target/miniserver.conf
exec java -cp target/karmadbi.jar com.obnotra.miniserver.server.MiniHttpServer target/miniserver.conf
