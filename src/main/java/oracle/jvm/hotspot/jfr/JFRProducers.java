package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class JFRProducers extends VMObject {
    private static AddressField producersField;
    private static Producer producer;

    private static CIntegerField numProducersField;
    private static CIntegerField totalSizeField;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public JFRProducers(Address addr) {
        super(addr);

        // The head of the producer list is read at construction.
        producer = (Producer)VMObjectFactory.newObject(Producer.class, producersField.getValue(addr));
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("JfrProducers");
        producersField = type.getAddressField("_producers");

        numProducersField = type.getCIntegerField("_num_producers");
        totalSizeField = type.getCIntegerField("_totalsize");
   }

    public Producer getProducer() {
        return producer;
    }

    public long getNumProducers() {
        return numProducersField.getValue(this.addr);
    }

    public Producer getNextProducer(Producer pd) {
        return (Producer)VMObjectFactory.newObject(Producer.class, pd.getNext());
    }

    /**
     * _totalsize is narrowed to int.
     */
    public int getDescriptorSize() {
        return (int)totalSizeField.getValue(this.addr);
    }

    /**
     * Writes the producer count, then each producer's descriptor value. The count comes from
     * _num_producers, not from walking the list.
     */
    public void write_producers(JFRStreamWriter sw) {
        int num_of_producers = (int)getNumProducers();
        sw.write(num_of_producers);
        // The next producer is fetched after the current one is written. The walk ends when
        // getNextProducer returns null.
        for (Producer pd = getProducer(), nextProducer = null; pd != null; pd = nextProducer) {
            sw.write(pd.getDescValue());
            nextProducer = getNextProducer(pd);
        }
    }

}
