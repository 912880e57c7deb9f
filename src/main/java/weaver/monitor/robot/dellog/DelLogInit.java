package weaver.monitor.robot.dellog;

/**
 * 日志清理插件；其名称用作清理日志的 logger 名
 */
public class DelLogInit {
}
