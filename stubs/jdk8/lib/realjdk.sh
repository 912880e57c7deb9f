# Sourced by the JDK 8 tool stand-ins in ../bin: real_tool NAME prints the path of the real JDK tool
# NAME (REAL_JAVA_HOME, JAVA_HOME, PATH, then the JDK of `java`), never one of these stand-ins.
real_tool() {
	local self c
	self=$(cd "$(dirname "${BASH_SOURCE[0]}")/../bin" && pwd -P)
	for c in ${REAL_JAVA_HOME:+"$REAL_JAVA_HOME/bin/$1"} ${JAVA_HOME:+"$JAVA_HOME/bin/$1"} "$(command -v "$1")" \
		"$(dirname "$(readlink -f "$(command -v java)")")/$1"; do
		[ -x "$c" ] || continue
		c=$(readlink -f "$c")
		[ "$(cd "$(dirname "$c")" && pwd -P)" = "$self" ] && continue
		echo "$c"; return 0
	done
	echo "$1: no real JDK tool found (set REAL_JAVA_HOME)" >&2; return 127
}
