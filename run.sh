#!/usr/bin/env bash
# Builds ThermoStory and starts it in MicroEmulator's window. Arguments go to the emulator,
# e.g. ./run.sh --resizableDevice 240 320
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
exec java -cp "target/ThermoStory.jar:$(cat target/emulator.classpath)" org.microemu.app.Main "$@" \
  com.cynebex.thermostory.ThermoStoryMIDlet --propertiesjad target/ThermoStory.jad
