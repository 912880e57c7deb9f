#!/bin/bash
# Stand-in installs of the application servers the robot watches (the OA web app under Resin,
# EMobile 6, EMobile 7, EBridge, ESearch: host programs, not rebuilt). Lays a plain install tree
# of one kind: the config files each plugin's scan reads, start/stop/restart scripts that launch
# stubs/appserver/AppServer.java (copied into the tree) detached with the command line the scan
# greps for, and log folders with a few files dated relative to today (some older than 7 days).
# Files the robot copies into the watched application (agent jars, *.local pages and classes)
# are the maker's: they are laid as blank placeholders under the expected names.
#
#   install.sh KIND DIR [PORT]      KIND: ecology | em6 | em7 | ebridge | esearch
#     ecology  DIR/resin (Resin home) + DIR/ecology (web root)     start: DIR/resin/bin/startresin.sh
#     em6      DIR must contain "EMobile" (Resin home)            start: DIR/start.sh
#     em7      DIR must end in "emp" (Tomcat in DIR/appsvr/tomcat) start: DIR/start.sh
#     ebridge  DIR must contain "ebridge" (Tomcat in DIR/tomcat)   start: DIR/restart.sh
#     esearch  DIR must contain "ESearch" (Resin home)             start: bash DIR/bin/startresin.sh
#   ROBOT_HOME=<robot home> install.sh ecology ... also lays the maker's files the ecology plugin
#   copies from, blank, in ROBOT_HOME/app/copyFile and ROBOT_HOME/permainagent (kept if present).
set -e
KIND=$1; DIR=$2
case "$KIND" in ecology) PORT=${3:-18080};; em6) PORT=${3:-18089};; em7) PORT=${3:-18999};; ebridge) PORT=${3:-18090};; esearch) PORT=${3:-18081};;
	*) sed -n '2,/^set -e/p' "$0" | sed '$d'; exit 2;; esac
[ -n "$DIR" ] || { echo "install.sh: DIR missing" >&2; exit 2; }
DIR=$(realpath -m "$DIR")
[[ "$DIR" != *" "* ]] || { echo "install.sh: DIR must not contain a space: $DIR" >&2; exit 2; }
need() { [[ "$DIR" == $1 ]] || { echo "install.sh: $KIND DIR $2 (the scan greps for it): $DIR" >&2; exit 2; }; }
case "$KIND" in
	ecology) need '!(*monitor*|*null*|*/kg*|*EMobile*|*ESearch*|*grep*)' "must not contain monitor, null, /kg, EMobile, ESearch or grep";;
	em6) need '*EMobile*' 'must contain "EMobile"';; em7) need '*emp' 'must end in "emp"';;
	ebridge) need '*ebridge*' 'must contain "ebridge"';; esearch) need '*ESearch*' 'must contain "ESearch"';;
esac
mkdir -p "$DIR"; SRC=$(cd "$(dirname "$0")" && pwd)/AppServer.java
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/java}; JAVA=$(readlink -f "${JAVA:-$(command -v java)}")
AES=$(cd "$(dirname "$0")/../.." && pwd)/src/main/java/weaver/monitor/robot/core/util/AESCoder.java
# put FILE [TEXT] [AGE_DAYS]: writes a small file, dated AGE days back; gz FILE.gz TEXT AGE: same, gzipped
put() { mkdir -p "$(dirname "$1")"; printf '%s\n' "${2:-$(date '+%F %T') stand-in entry of $(basename "$1")}" >"$1"; [ -z "$3" ] || touch -d "-$3 day" "$1"; }
gz() { put "${1%.gz}" "$2"; gzip -f "${1%.gz}"; touch -d "-$3 day" "$1"; }
blank() { mkdir -p "$(dirname "$1")"; [ -e "$1" ] || : >"$1"; }
day() { date -d "-$1 day" "+$2"; }
AGES="1 2 8 10"

# ctl FILE APP_HOME RUN LOG MAIN ARGS JVM: writes the start|stop|restart|status script
ctl() {
	mkdir -p "$(dirname "$1")" "$2/lib"; cp "$SRC" "$2/lib/AppServer.java"
	"$(dirname "$JAVA")/javac" -d "$2/lib/classes" "$AES"
	{ echo '#!/bin/sh'
	  echo "# $KIND stand-in install (stubs/appserver): $(basename "$1") [-X/-D jvm opts | -J<opt> | args] start|stop|restart|status"
	  echo "# runs \$APP_HOME/lib/AppServer.java with JAVA_EXE (else the java below); -X opts of conf/resin.properties jvm_args apply"
	  echo "APP_HOME='$2'; RUN='$3'; LOG='$4'; MAIN='$5'; ARGS='$6'; JVM='$7'"
	  echo "JAVA=\${JAVA_EXE:-$JAVA}"
	  cat <<'EOF'
act=; opts=; more=
for a in "$@"; do case "$a" in start|stop|restart|status) act=$a;; -J*) opts="$opts ${a#-J}";; -X*|-D*) opts="$opts $a";; *) more="$more $a";; esac; done
[ -f "$APP_HOME/conf/resin.properties" ] && opts="$(sed -n 's/^jvm_args *: *//p' "$APP_HOME/conf/resin.properties" | tr ' ' '\n' | grep '^-X' | tr '\n' ' ')$opts"
alive() { tr '\0' ' ' 2>/dev/null <"/proc/$1/cmdline" | grep -q AppServer.java; }
pids() { for f in "$RUN"/*.pid; do p=$(cat "$f" 2>/dev/null) && alive "$p" && echo "$p"; done; return 0; }
stop() {
	p=$(pids); [ -n "$p" ] || { echo "not running"; return 0; }
	kill $p; i=0; while [ $i -lt 50 ] && [ -n "$(pids)" ]; do sleep 0.1; i=$((i+1)); done
	p=$(pids); [ -z "$p" ] || kill -9 $p; rm -f "$RUN"/*.pid; echo "stopped"
}
start() {
	[ -z "$(pids)" ] || { echo "already running: $(pids | tr '\n' ' ')"; return 0; }
	mkdir -p "$RUN" "$(dirname "$LOG")"; rm -f "$RUN"/*.pid; cd "$APP_HOME"
	setsid nohup "$JAVA" -cp "$APP_HOME/lib/classes" $JVM $opts "$APP_HOME/lib/AppServer.java" $MAIN $ARGS $more >>"$LOG" 2>&1 </dev/null &
	i=0; while [ $i -lt 300 ] && [ ! -f "$RUN/server.pid" ] && kill -0 $! 2>/dev/null; do sleep 0.1; i=$((i+1)); done
	if [ -f "$RUN/server.pid" ]; then echo "started: $(pids | tr '\n' ' ')"; else echo "not started, see $LOG"; return 1; fi
}
case "$act" in
	start) start;; stop) stop;; restart) stop; start;;
	status) p=$(pids); if [ -n "$p" ]; then echo "running: $p" | tr '\n' ' '; echo; else echo "not running"; exit 1; fi;;
	*) echo "usage: $0 [opts] start|stop|restart|status"; exit 2;;
esac
EOF
	} >"$1"; chmod +x "$1"
}
script() { mkdir -p "$(dirname "$1")"; printf '#!/bin/sh\n%s\n' "$2" >"$1"; chmod +x "$1"; }

# resin H E [R]: Resin 4 home H for web root E (conf/resin.properties + resin.xml, bin/httpd.sh, log/ with dated files); R: the --root-directory text (H)
resin() {
	local H=$1 R=${3:-$1}
	put "$H/conf/resin.properties" "# Resin 4 properties (stand-in install)
app.http          : $PORT
jvm_args          : -Xmx256m -Xms32m
app_servers       : 127.0.0.1:6800
log_level         : info"
	put "$H/conf/resin.xml" "<resin>
  <cluster id=\"app\">
    <server-multi id-prefix=\"app-\" address-list=\"\${app_servers}\" port=\"6800\"/>
    <host id=\"\" root-directory=\".\">
      <web-app id=\"/\" root-directory=\"$2\"/>
    </host>
  </cluster>
</resin>"
	ctl "$H/bin/httpd.sh" "$H" "$H/run" "$H/log/watchdog-manager.log" com.caucho.boot.WatchdogManager \
		"--root-directory $R -conf $H/conf/resin.xml -server app-0 start" "-Dresin.home=$H"
	mkdir -p "$H/resin-data" "$H/webapps"
	put "$H/log/stdout.log"; put "$H/log/stderr.log"; put "$H/logs/access.log"
	for a in $AGES; do for s in stdout stderr; do gz "$H/log/$s-$(day $a %Y%m%d).log.gz" "$(day $a '%F %T') $s" $a; done
		gz "$H/logs/access-$(day $a %Y%m%d).log.gz" "$(day $a '%F %T') GET / 200" $a; done
	for a in 1 2 3 4 5 6 7 8 9; do put "$H/log/jvm-app-0.log.$(day $a %Y%m%d).1" "$(day $a '%F %T') jvm-app-0" $a; done
}

# tomcat B LOGDIR: Tomcat base (conf/server.xml, bin/catalina.sh startup.sh shutdown.sh, webapps/ROOT)
tomcat() {
	local B=$1 L=$2
	put "$B/conf/server.xml" "<?xml version=\"1.0\" encoding=\"UTF-8\"?>
<Server port=\"-1\" shutdown=\"SHUTDOWN\">
  <Service name=\"Catalina\">
    <Connector port=\"$PORT\" protocol=\"HTTP/1.1\" connectionTimeout=\"20000\"/>
    <Engine name=\"Catalina\" defaultHost=\"localhost\">
      <Host name=\"localhost\" appBase=\"webapps\"/>
    </Engine>
  </Service>
</Server>"
	ctl "$B/bin/catalina.sh" "$B" "$B/temp" "$L/catalina.out" org.apache.catalina.startup.Bootstrap start \
		"-Dcatalina.base=$B -Dcatalina.home=$B -Djava.io.tmpdir=$B/temp"
	script "$B/bin/startup.sh" "exec sh '$B/bin/catalina.sh' start"; script "$B/bin/shutdown.sh" "exec sh '$B/bin/catalina.sh' stop"
	put "$B/webapps/ROOT/index.html" "<html><body>$KIND</body></html>"
	put "$L/catalina.out"
	for a in $AGES; do for f in "catalina.$(day $a %F).log" "localhost.$(day $a %F).log" "localhost_access_log.$(day $a %F).txt"; do put "$L/$f" "" $a; done; done
}

case "$KIND" in
ecology)
	H=$DIR/resin; E=$DIR/ecology
	# the root directory is given with its trailing / (the ecology plugin joins "log", "logs", "conf" to it directly)
	resin "$H" "$E" "$H/"
	script "$H/bin/startresin.sh" "cd \"\$(dirname \"\$0\")\"
sh ./httpd.sh -Xmx256m start"
	script "$H/bin/stopresin.sh" "sh \"\$(dirname \"\$0\")/httpd.sh\" stop"
	script "$H/bin/restartresin.sh" "sh \"\$(dirname \"\$0\")/httpd.sh\" restart"
	put "$E/WEB-INF/prop/weaver.properties" "DriverClasses = com.mysql.jdbc.Driver
ecology.url = jdbc:mysql://127.0.0.1:3306/ecology?characterEncoding=utf8
ecology.user = ecology
ecology.password = $(od -An -N6 -tx1 /dev/urandom | tr -d ' \n')
ecology.charset = 1"
	[ -f "$E/WEB-INF/prop/monitorSecurity.properties" ] || put "$E/WEB-INF/prop/monitorSecurity.properties" "salt=$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n')"
	put "$E/WEB-INF/prop/initCache.properties" "isOpen=0"
	put "$E/WEB-INF/web.xml" "<?xml version=\"1.0\" encoding=\"UTF-8\"?>
<web-app>
$(for f in WSessionClusterFilter SecurityFilter CAS SessionFilter WStatic Compress; do printf '  <filter><filter-name>%s</filter-name><filter-class>weaver.filter.%s</filter-class></filter>\n' $f $f; done)
</web-app>"
	put "$E/WEB-INF/resin-web.xml" "<web-app>
</web-app>"
	for c in filter/MonitorXFilter filter/XFilterable monitor/monitorX/bean/MemInfo monitor/monitorX/service/MemService monitor/monitorX/service/PoolService; do blank "$E/classbean/weaver/$c.class"; done
	for j in agent-runtime-1.0.jar SqlAgent-0.0.1.jar FileAgent-0.0.1.jar stophotdeploy-0.0.1.jar; do blank "$E/weaverAgent/$j"; done
	blank "$E/commcache/cacheMonitor.jsp"; mkdir -p "$E/join"
	put "$E/index.jsp" "<%@ page contentType=\"text/html; charset=UTF-8\" %><html><body>ecology</body></html>"
	put "$E/js/standin.js" "function standIn(){ return 'ecology'; }"; put "$E/css/standin.css" "body { margin: 0; }"
	T=$(mktemp -d); mkdir -p "$T/weaver/standin"
	printf 'package weaver.standin;\n\npublic class StandInPage {\n\tpublic String title(int n) {\n\t\treturn n > 0 ? "page " + n : "home";\n\t}\n}\n' >"$T/weaver/standin/StandInPage.java"
	javac --release 8 -nowarn -d "$E/classbean" "$T/weaver/standin/StandInPage.java" 2>/dev/null; rm -rf "$T"
	L=$E/log; put "$L/ecology"; put "$L/integration/integration.log"
	for a in $AGES; do gz "$L/ecology_$(day $a %Y%m%d).log.gz" "$(day $a '%F %T') ecology" $a
		put "$L/integration/integration_$(day $a %Y%m%d).log" "" $a; put "$L/sql/sqlcount_$(day $a %F).log" "" $a; done
	for a in 0 1 8; do R=$L/runtime_log/$(day $a %Y_%m_%d); t=$(($(date -d "-$a day" +%s) * 1000))
		put "$R/1520&1&workflow_request_ViewRequest.jsp&$t&12ms&3ms.log" "1500ms 20ms 5ms 3ms 2ms select id from workflow_requestbase where requestid = ?
20ms select 1 from dual" $a
		put "$R/340&2&docs_docs_DocList.jsp&$((t + 60000)).log" "300ms select id from docdetail" $a
		put "$E/WEB-INF/sqllog/$(day $a %Y)/$(day $a %m)/$(day $a %d)/sql_$(day $a %H).log" "" $a; done
	put "$E/WEB-INF/securitylog/systemRunInfo$(date +%F).log"; put "$E/WEB-INF/securitylog/systemSecurity$(date +%F).log"
	if [ -n "$ROBOT_HOME" ]; then C=$ROBOT_HOME/app/copyFile
		for p in "" .tomcat .tong; do for f in Utils monitorXOperation monitorSecurity ln; do blank "$C/$f.jsp$p.local"; done; done
		for f in apmagent.local fileagent.local sqlagent.local stophotdeploy.local monitorX.conf weaver_security_custom_rules_for_skipanycheck.xml \
			agent-runtime-1.0.jar SqlAgent-0.0.1.jar FileAgent-0.0.1.jar stophotdeploy-0.0.1.jar \
			MonitorXFilter.class.local XFilterable.class.local MemInfo.class.local MemService.class.local PoolService.class.local; do blank "$C/$f"; done
		mkdir -p "$C/install_normal/ecology"; blank "$ROBOT_HOME/permainagent/permainfile-agent-1.0.jar"
	fi
	echo "ecology: Resin home $H, web root $E, port $PORT; start: $H/bin/startresin.sh, stop: $H/bin/stopresin.sh";;
em6|esearch)
	resin "$DIR" "$DIR/webapps"
	put "$DIR/webapps/ROOT/index.html" "<html><body>$KIND</body></html>"
	if [ "$KIND" = em6 ]; then
		script "$DIR/start.sh" "exec sh '$DIR/bin/httpd.sh' start"; script "$DIR/stop.sh" "exec sh '$DIR/bin/httpd.sh' stop"
		echo "em6: home $DIR, port $PORT; start: $DIR/start.sh, stop: $DIR/stop.sh"
	else   # the robot copies the lines from "ulimit -n 65535" up to the function into startresinByMonitor.sh
		printf '%s\n' '#!/bin/bash' '# ESearch start script (stand-in install)' 'ulimit -n 65535' \
			'sh "$(cd "$(dirname "$0")" && pwd)/httpd.sh" start' 'function get_ESearch_Start_Result()' \
			'{' '	sh "$(cd "$(dirname "$0")" && pwd)/httpd.sh" status' '}' 'get_ESearch_Start_Result' >"$DIR/bin/startresin.sh"
		script "$DIR/bin/stopresin.sh" "exec sh \"\$(dirname \"\$0\")/httpd.sh\" stop"; chmod +x "$DIR/bin/startresin.sh"
		echo "esearch: home $DIR, port $PORT; start: bash $DIR/bin/startresin.sh, stop: $DIR/bin/stopresin.sh"
	fi;;
em7)
	W=$DIR/work/logs
	tomcat "$DIR/appsvr/tomcat" "$W/tomcatlog"
	script "$DIR/start.sh" "exec sh '$DIR/appsvr/tomcat/bin/catalina.sh' start"; script "$DIR/stop.sh" "exec sh '$DIR/appsvr/tomcat/bin/catalina.sh' stop"
	# the JAVA_OPTS line the robot's em7 loadAgent edits (the stand-in's catalina.sh does not use it)
	sed -i '2a JAVA_OPTS="-Xmx256m"' "$DIR/appsvr/tomcat/bin/catalina.sh"
	put "$W/applog/emobile.log"; put "$W/mysqllog/mysqlerr.log"; put "$W/openfirelog/emessage.log"; put "$W/redislog/redis.log"
	for a in $AGES; do put "$W/applog/emobile.$(day $a %F).log" "" $a; done
	echo "em7: root $DIR (Tomcat $DIR/appsvr/tomcat), port $PORT; start: $DIR/start.sh, stop: $DIR/stop.sh";;
ebridge)
	tomcat "$DIR/tomcat" "$DIR/tomcat/logs"
	script "$DIR/restart.sh" "exec sh '$DIR/tomcat/bin/catalina.sh' restart"
	# the JAVA_OPTS line the robot's ebridge loadAgent edits (the stand-in's catalina.sh does not use it)
	sed -i '2a JAVA_OPTS="-Xmx256m"' "$DIR/tomcat/bin/catalina.sh"
	echo "ebridge: Tomcat $DIR/tomcat, port $PORT; start: $DIR/restart.sh, stop: $DIR/tomcat/bin/shutdown.sh";;
esac
