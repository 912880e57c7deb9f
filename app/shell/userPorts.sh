#!/bin/sh
# Number of TCP and UDP sockets (ports in use), without the header line
ss -Htuan | wc -l
