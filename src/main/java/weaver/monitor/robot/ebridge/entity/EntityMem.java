/*
 * Mirrors one line of jstat -gcutil output plus the sample time. Usage values and times are
 * doubles while the two counters are ints, so a parser must convert each column to the matching
 * type. Accessors do no checks, so unset values stay zero.
 */
package weaver.monitor.robot.ebridge.entity;

/**
 * jstat -gcutil 的一行：各区使用百分比及 GC 次数、耗时（秒）
 */
public class EntityMem {

	/**
	 * 监测时间，单位：秒
	 */
	private long currentTime;

	private double S0;

	private double S1;

	private double E;

	private double O;

	private int YGC;

	private double YGCT;

	private int FGC;

	private double FGCT;

	private double GCT;

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public double getS0() {
		return S0;
	}

	public void setS0(double s0) {
		S0 = s0;
	}

	public double getS1() {
		return S1;
	}

	public void setS1(double s1) {
		S1 = s1;
	}

	public double getE() {
		return E;
	}

	public void setE(double e) {
		E = e;
	}

	public double getO() {
		return O;
	}

	public void setO(double o) {
		O = o;
	}

	public int getYGC() {
		return YGC;
	}

	public void setYGC(int yGC) {
		YGC = yGC;
	}

	public double getYGCT() {
		return YGCT;
	}

	public void setYGCT(double yGCT) {
		YGCT = yGCT;
	}

	public int getFGC() {
		return FGC;
	}

	public void setFGC(int fGC) {
		FGC = fGC;
	}

	public double getFGCT() {
		return FGCT;
	}

	public void setFGCT(double fGCT) {
		FGCT = fGCT;
	}

	public double getGCT() {
		return GCT;
	}

	public void setGCT(double gCT) {
		GCT = gCT;
	}
}
