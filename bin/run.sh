#!/bin/sh
# Starts the release server with the server's home (the folder above bin/) as working directory.
# Options: -setup to run the setup wizard first; see README.md for the others.
# ext/ (plug-in classes, their jars and scripts) is on the class path too.
cd "$(dirname "$0")/.." || exit 1
JAR=target/release-server-1.0.0-SNAPSHOT.jar
if [ ! -f "$JAR" ]; then
  mvn -B -q -DskipTests package || exit 1
fi
exec java \
  --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
  --add-opens=java.base/java.security=ALL-UNNAMED \
  --add-opens=java.base/java.lang=ALL-UNNAMED \
  --add-opens=java.base/java.util=ALL-UNNAMED \
  --add-opens=java.base/java.util.concurrent.locks=ALL-UNNAMED \
  --add-opens=java.base/java.util.regex=ALL-UNNAMED \
  --add-opens=java.base/java.lang.invoke=ALL-UNNAMED \
  --add-opens=java.base/jdk.internal.misc=ALL-UNNAMED \
  --add-opens=java.base/java.io=ALL-UNNAMED \
  -Dloader.path=ext $JAVA_OPTS -cp "$JAR" org.springframework.boot.loader.launch.PropertiesLauncher "$@"
