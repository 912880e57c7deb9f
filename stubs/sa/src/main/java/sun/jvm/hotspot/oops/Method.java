/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.oops.Method, a method of
 * the stand-in VM (made by InstanceKlass.addMethod).
 */
package sun.jvm.hotspot.oops;

/**
 * Keeps name, signature, holder and flags as given, unlike the real Method, which reads them from
 * VM memory.
 */
public class Method {
    private final InstanceKlass holder;
    private final Symbol name;
    private final Symbol signature;
    private final long accessFlags;
    private final ConstMethod constMethod;

    Method(InstanceKlass holder, Symbol name, Symbol signature, long accessFlags, ConstMethod constMethod) {
        this.holder = holder;
        this.name = name;
        this.signature = signature;
        this.accessFlags = accessFlags;
        this.constMethod = constMethod;
    }

    public Symbol getName() {
        return name;
    }

    public Symbol getSignature() {
        return signature;
    }

    public InstanceKlass getMethodHolder() {
        return holder;
    }

    public ConstMethod getConstMethod() {
        return constMethod;
    }

    public long getAccessFlags() {
        return accessFlags;
    }
}
