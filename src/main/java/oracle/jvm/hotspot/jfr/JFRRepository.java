package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

/**
 * Reads the repository and chunk path strings out of the target's JfrRepository.
 */
public class JFRRepository extends VMObject {

    private static AddressField repositoryField;
    private static Field repositoryLenField;

    private static AddressField chunkPathField;
    private static AddressField chunkPathPartField;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public JFRRepository(Address addr) {
        super(addr);
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("JfrRepository");
        repositoryField = type.getAddressField("_repository");
        repositoryLenField = type.getAddressField("_repository_len");

        chunkPathField = type.getAddressField("_chunk_path");
        chunkPathPartField = type.getAddressField("_chunk_path_part");
    }

    /**
     * Uses _repository_len rather than a terminator. Each byte is cast to char, so a byte above
     * 0x7F becomes a char in U+FF80..U+FFFF; for example, 0x80 becomes U+FF80.
     */
    public String getRepository() {
        int repo_len = getRepositoryLength();
        char[] repository = new char[repo_len];

        Address repositoryAddress = repositoryField.getValue(addr);
        // A null pointer in the target gives null, not an empty string.
        if (repositoryAddress == null) return null;

        for (int i = 0; i < repo_len; i++) {
            repository[i] = (char)repositoryAddress.getJByteAt(i);
        }

        return new String(repository);
    }

    /**
     * Read as a 32-bit int.
     */
    public int getRepositoryLength() {
        return repositoryLenField.getJInt(addr);
    }

    /**
     * Returns null when the pointer is null. There is no length limit, so reading stops only at a
     * zero byte.
     */
    public String getChunkPath() {
        Address chunkPathAddress = chunkPathField.getValue(addr);
        if (chunkPathAddress == null) return null;
        StringBuffer chunk_path = new StringBuffer();
        int i = 0;
        // Read the NUL-terminated C string byte by byte
        for (char c = (char)chunkPathAddress.getJByteAt(i); c != 0; c = (char)chunkPathAddress.getJByteAt(i)) {
            chunk_path.append(c);
            i++;
        }

        return new String(chunk_path);
    }

    /**
     * Same rules as getChunkPath, applied to _chunk_path_part.
     */
    public String getChunkPathPart() {
        Address chunkPathPartAddress = chunkPathPartField.getValue(addr);
        if (chunkPathPartAddress == null) return null;
        StringBuffer chunk_path_part = new StringBuffer();
        int i = 0;
        for (char c = (char)chunkPathPartAddress.getJByteAt(i); c != 0; c = (char)chunkPathPartAddress.getJByteAt(i)) {
            chunk_path_part.append(c);
            i++;
        }

        return new String(chunk_path_part);
    }
}
