#!/bin/sh
# The busiest process as one "ps aux" line: USER PID %CPU %MEM VSZ RSS TTY STAT START TIME COMMAND
LC_ALL=C ps aux --sort=-pcpu | sed -n 2p
