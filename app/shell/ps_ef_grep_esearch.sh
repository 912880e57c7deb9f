#!/bin/sh
# ESearch (Resin) processes as "ps -ef" lines: UID PID PPID C STIME TTY TIME CMD; the watchdog line has
# WatchdogManager or ESearch2/lib/resin.jar, the server line "--root-directory <home>"; grep lines are skipped
ps -ef|grep -i esearch
