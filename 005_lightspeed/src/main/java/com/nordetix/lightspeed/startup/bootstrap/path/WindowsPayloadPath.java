/*
 * Gives the bootstrap payload a short path on Windows by creating an NT symbolic link from a free
 * drive letter to the payload's parent directory, using JNA calls into kernel32 and ntdll. The
 * constructor reads the mask of drives in use, tries letters from Z down to A, and keeps the
 * handle of the first link it manages to create. path() then names the payload under that letter.
 * close() passes the handle to NtClose unless retainForProcess() was called first, in which case
 * the handle stays open.
 */
package com.nordetix.lightspeed.startup.bootstrap.path;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/** Maps the bootstrap payload directory to an unused DOS drive name. */
public final class WindowsPayloadPath implements AutoCloseable {
    /**
     * NTSTATUS returned when the letter's name already exists; the loop moves on to the next
     * letter instead of failing.
     */
    private static final int OBJECT_NAME_COLLISION = 0xC0000035;
    /**
     * On 32-bit x86, JNA's alternate (stdcall) convention is used, which these Windows APIs use on
     * that platform; every other platform uses the C convention.
     */
    private static final Map<String, Object> OPTIONS =
            Map.of(Library.OPTION_CALLING_CONVENTION, Platform.isIntel() && !Platform.is64Bit()
                    ? Function.ALT_CONVENTION
                    : Function.C_CONVENTION);
    private static final Kernel32 KERNEL = Native.load("kernel32", Kernel32.class, OPTIONS);
    private static final NtDll NT = Native.load("ntdll", NtDll.class, OPTIONS);

    private final Pointer handle;
    private final String path;
    /**
     * Set by retainForProcess(); once it is true, close() does nothing.
     */
    private boolean retained;

    private WindowsPayloadPath(Path payload) throws IOException {
        // The payload must have a parent, because that directory is the link target; only the file
        // name is kept for path(). A UNC path such as \\server\share\dir becomes
        // \??\UNC\server\share\dir, and a local one such as C:\games\run becomes \??\C:\games\run.
        String directory = payload.getParent().toString();
        UnicodeString target = new UnicodeString(directory.startsWith("\\\\")
                ? "\\??\\UNC\\" + directory.substring(2)
                : "\\??\\" + directory);
        int drives = KERNEL.GetLogicalDrives();
        if (drives == 0) {
            throw new IOException("Cannot enumerate DOS drive names: Windows error " + Native.getLastError());
        }

        for (char letter = 'Z'; letter >= 'A'; letter--) {
            // Bit n of the mask stands for drive 'A' + n, so 'C' tests bit 2; letters already in
            // use are skipped without making an NT call.
            if ((drives & (1 << (letter - 'A'))) != 0) {
                continue;
            }
            ObjectAttributes attributes = new ObjectAttributes(new UnicodeString("\\??\\" + letter + ":"));
            PointerByReference result = new PointerByReference();
            int status = NT.NtCreateSymbolicLinkObject(result, 1, attributes, target);
            if (status == OBJECT_NAME_COLLISION) {
                continue;
            }
            // NTSTATUS values with the high bit set are negative as a Java int, so status < 0
            // means an error, while zero and other non-negative codes count as success.
            if (status < 0) {
                throw new IOException("Cannot name the bootstrap payload directory: NTSTATUS 0x"
                        + Integer.toHexString(status));
            }
            this.handle = result.getValue();
            // Example: for payload C:\games\run\boot.jar with Z free, the link targets
            // \??\C:\games\run and path is "Z:\boot.jar".
            this.path = letter + ":\\" + payload.getFileName();
            return;
        }
        // Reached only when every letter is either in the drive mask or returns a name collision.
        throw new IOException("No unused DOS drive name is available for the bootstrap payload");
    }

    public static WindowsPayloadPath open(Path payload) throws IOException {
        return new WindowsPayloadPath(payload);
    }

    public String path() {
        return path;
    }

    /** Keeps the DOS name in place when this instance is closed. */
    public void retainForProcess() {
        retained = true;
    }

    @Override
    public void close() throws IOException {
        if (!retained) {
            release();
        }
    }

    private void release() throws IOException {
        // Closing the handle gives up the link this instance holds; an error NTSTATUS is raised as
        // an IOException.
        int status = NT.NtClose(handle);
        if (status < 0) {
            throw new IOException("Cannot release the bootstrap payload directory name: NTSTATUS 0x"
                    + Integer.toHexString(status));
        }
    }

    private interface Kernel32 extends Library {
        int GetLogicalDrives();
    }

    private interface NtDll extends Library {
        int NtCreateSymbolicLinkObject(
                PointerByReference linkHandle,
                int desiredAccess,
                ObjectAttributes objectAttributes,
                UnicodeString targetName);

        int NtClose(Pointer handle);
    }

    @Structure.FieldOrder({"length", "maximumLength", "buffer"})
    public static final class UnicodeString extends Structure implements Structure.ByReference {
        public short length;
        public short maximumLength;
        public Pointer buffer;
        // Holds the native buffer so it stays reachable as long as this structure does, since JNA
        // frees a Memory once it is garbage-collected.
        private Memory contents;

        public UnicodeString() {
        }

        public UnicodeString(String text) throws IOException {
            // length counts bytes without the terminator, and maximumLength adds one wide char for
            // the terminator that setWideString writes. The 65532 cap keeps maximumLength at 65534
            // or less, which fits the 16-bit unsigned fields. The short casts keep those bits even
            // when Java shows the value as negative.
            int bytes = text.length() * Native.WCHAR_SIZE;
            if (bytes > 65532) {
                throw new IOException("The native bootstrap path exceeds UNICODE_STRING capacity");
            }
            contents = new Memory(bytes + Native.WCHAR_SIZE);
            contents.setWideString(0, text);
            length = (short) bytes;
            maximumLength = (short) (bytes + Native.WCHAR_SIZE);
            buffer = contents;
        }
    }

    @Structure.FieldOrder({
            "length",
            "rootDirectory",
            "objectName",
            "attributes",
            "securityDescriptor",
            "securityQualityOfService"
    })
    public static final class ObjectAttributes extends Structure {
        // size() is computed from the declared field layout, so the structure carries its own byte
        // count in its first field.
        public int length = size();
        public Pointer rootDirectory;
        public UnicodeString objectName;
        public int attributes;
        public Pointer securityDescriptor;
        public Pointer securityQualityOfService;

        public ObjectAttributes() {
        }

        public ObjectAttributes(UnicodeString name) {
            objectName = name;
            // OBJ_CASE_INSENSITIVE
            attributes = 64;
        }
    }
}
