#!/bin/sh
# Number of threads of all processes
ps -eLo lwp= | wc -l
