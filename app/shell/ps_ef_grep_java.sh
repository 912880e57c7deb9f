#!/bin/sh
# Java processes as "ps -ef" lines (UID PID PPID C STIME TTY TIME CMD), read by the ecology scan: the pid is column 2;
# a Resin line gives the Resin home (token after "--root-directory") and javaExe (token ending in /bin/java), its
# WatchdogManager line the watchdog pid; grep lines are skipped
ps -ef | grep java | grep -v grep
