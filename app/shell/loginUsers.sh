#!/bin/sh
# Number of logged-in user sessions
who | wc -l
