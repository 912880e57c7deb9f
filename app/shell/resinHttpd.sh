#!/bin/sh
# Starts or stops the ecology Resin server for the robot's START:
#   resinHttpd.sh <javaExe> <resinHome> [args of the httpd.sh line of <resinHome>/bin/startresin.sh] start|stop
# It runs <resinHome>/bin/httpd.sh with those args and JAVA_EXE=<javaExe> (the server's JDK), from the Resin home;
# httpd.sh starts the server detached and returns, its output is printed (the robot logs it)
JAVA_EXE=$1; RESIN_HOME=$2
shift 2
export JAVA_EXE RESIN_HOME
cd "$RESIN_HOME" && exec sh "$RESIN_HOME/bin/httpd.sh" "$@"
