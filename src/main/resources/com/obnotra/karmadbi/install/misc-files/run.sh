#!/bin/sh
# Starts the KarmaDBi server with the installed configuration.
# Class path: the KarmaDBi jar, then every jar in the data lib folder (JDBC drivers you add).
HOME_DIR=${HomeDir}
LIB_DIR=${EdiDir}/lib
CONFIG=${ConfigDir}/karmadbi.properties
JAVA=${JavaHomeDir}/bin/java
cd "$HOME_DIR"
exec "$JAVA" -cp "$HOME_DIR/karmadbi.jar:$LIB_DIR/*" com.obnotra.miniserver.server.MiniHttpServer "$CONFIG"
