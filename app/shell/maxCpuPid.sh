#!/bin/sh
# The busiest process as one "ps aux" line, the line of this ps itself left out (a just-started ps may sort first):
# USER PID %CPU %MEM VSZ RSS TTY STAT START TIME COMMAND
LC_ALL=C ps aux --sort=-pcpu | grep -v ' ps aux --sort=-pcpu$' | sed -n 2p
