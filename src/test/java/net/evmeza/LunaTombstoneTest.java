/*
 * Builds tombstone protobufs by hand with CodedOutputStream and checks that LunaTombstone.read
 * reports the crashing thread's signal, fault address, abort message, name and frames. read must
 * give null for a null stream, empty input, or a tombstone whose crashing tid matches no thread
 * entry. LunaSessionTest reuses tombstone() as the trace of its native exit.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class LunaTombstoneTest {
    interface Fields {
        void write(CodedOutputStream out) throws Exception;
    }

    /**
     * Serializes one message so that a caller can nest it with writeBytes, since an embedded
     * protobuf message is encoded as its bytes under a length-delimited field.
     */
    static ByteString message(Fields fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        out.flush();
        return ByteString.copyFrom(bytes.toByteArray());
    }

    static ByteString thread(int id, String name, int frames) throws Exception {
        return message(t -> {
            t.writeUInt32(1, id);
            t.writeString(2, name);
            for (int i = 0; i < frames; i++) {
                // A lambda can only capture effectively final locals, so the loop index is copied.
                final int n = i;
                t.writeBytes(4, message(f -> {
                    // Each frame's pc rises by one, so frame 1 carries 0x1a2b1, which
                    // crashingThreadIsRead expects as offset 1a2b1.
                    f.writeUInt64(1, 0x1a2b0L + n);
                    f.writeString(4, "luna_step");
                    f.writeUInt64(5, 16);
                    // The full path is expected back as the bare file name libluna_client.so; the
                    // offset and build id written beside it do not appear in the frame JSON.
                    f.writeString(6, "/data/app/net.evmeza/lib/arm64/libluna_client.so");
                    f.writeString(8, "abcdef");
                }));
            }
        });
    }

    /** A tombstone of two threads whose crashing thread is tid. */
    static byte[] tombstone(int tid) throws Exception {
        return message(t -> {
            // The crashing tid selects an entry among the field-16 threads; 42 matches GameThread,
            // while 7 matches neither entry.
            t.writeUInt32(6, tid);
            t.writeBytes(10, message(s -> {
                s.writeInt32(1, 11);
                s.writeString(2, "SIGSEGV");
                s.writeInt32(3, 1);
                s.writeString(4, "SEGV_MAPERR");
                s.writeBool(8, true);
                s.writeUInt64(9, 0xdeadL);
            }));
            t.writeString(14, "boom");
            // Each field-16 entry is a map pair, key 1 holding the tid and value 2 the thread
            // message. Thread 41 has one frame and thread 42 has ten.
            t.writeBytes(16, message(e -> { e.writeUInt32(1, 41); e.writeBytes(2, thread(41, "RenderThread", 1)); }));
            t.writeBytes(16, message(e -> { e.writeUInt32(1, 42); e.writeBytes(2, thread(42, "GameThread", 10)); }));
        }).toByteArray();
    }

    @Test
    public void crashingThreadIsRead() throws Exception {
        JSONObject t = LunaTombstone.read(new ByteArrayInputStream(tombstone(42)));
        assertEquals("SIGSEGV SEGV_MAPERR 0xdead boom GameThread",
                t.getString("signal") + " " + t.getString("code") + " " + t.getString("fault_addr") + " "
                        + t.getString("abort") + " " + t.getString("thread"));
        // Ten frames are written for GameThread, yet eight come back.
        assertEquals(8, t.getJSONArray("frames").length());
        assertEquals("{\"module\":\"libluna_client.so\",\"offset\":\"1a2b1\",\"function\":\"luna_step\"}",
                t.getJSONArray("frames").getJSONObject(1).toString());
    }

    @Test
    public void nothingWithoutACrashingThread() throws Exception {
        assertNull(LunaTombstone.read(null));
        assertNull(LunaTombstone.read(new ByteArrayInputStream(new byte[0])));
        // Threads exist for 41 and 42 only, so tid 7 has no crashing thread and read yields null.
        assertNull(LunaTombstone.read(new ByteArrayInputStream(tombstone(7))));
    }
}
