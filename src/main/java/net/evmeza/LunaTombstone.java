/*
 * Decodes a protobuf tombstone stream field by field with CodedInputStream and builds a small JSON
 * object, skipping every field it does not use. The top level gives the crashing thread id, the
 * signal details and the abort message. Thread entries are stored raw by id, because the id may
 * come after them. Once the stream ends, the crashing thread's entry is looked up and decoded for
 * its name and first frames, each frame through frame().
 */
package net.evmeza;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a native crash's tombstone (debuggerd's tombstone.proto, as ApplicationExitInfo hands
 * it out) down to the few fields that a crash report carries.
 */
final class LunaTombstone {
    /** Frames of the crashing thread that are kept */
    private static final int MAX_FRAMES = 8;

    private LunaTombstone() {}

    /**
     * signal, code, fault_addr, abort, thread and the crashing thread's first frames; null when
     * the stream is null, empty or holds no crashing thread.
     */
    static JSONObject read(InputStream stream) throws Exception {
        if (stream == null) return null;
        // -1 can never equal a stored key, because keys are masked to unsigned values, so a stream
        // without a tid returns null.
        long tid = -1;
        String signal = "", code = "", abort = "";
        String fault = null;
        // threads: map<uint32, Thread>, kept raw until tid is known
        Map<Long, ByteString> threads = new HashMap<>();
        try (stream) {
            CodedInputStream in = CodedInputStream.newInstance(stream);
            for (int tag; (tag = in.readTag()) != 0; ) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 6: // tid
                        // The mask reads the 32-bit value as unsigned, the same way the map keys
                        // are read.
                        tid = in.readUInt32() & 0xffffffffL;
                        break;
                    case 10: { // signal_info
                        CodedInputStream s = in.readBytes().newCodedInput();
                        boolean hasFault = false;
                        long faultAddress = 0;
                        for (int t; (t = s.readTag()) != 0; ) {
                            switch (WireFormat.getTagFieldNumber(t)) {
                                case 2: signal = s.readString(); break;
                                case 4: code = s.readString(); break;
                                case 8: hasFault = s.readBool(); break;
                                case 9: faultAddress = s.readUInt64(); break;
                                default: s.skipField(t);
                            }
                        }
                        // toHexString prints the 64-bit value as unsigned without padding, so an
                        // address of 0xdead gives "0xdead". fault_addr is set only when the
                        // has-fault flag came, even if an address was present.
                        if (hasFault) fault = "0x" + Long.toHexString(faultAddress);
                        break;
                    }
                    case 14: // abort_message
                        abort = in.readString();
                        break;
                    case 16: { // threads entry
                        CodedInputStream e = in.readBytes().newCodedInput();
                        long key = 0;
                        ByteString value = ByteString.EMPTY;
                        for (int t; (t = e.readTag()) != 0; ) {
                            switch (WireFormat.getTagFieldNumber(t)) {
                                case 1: key = e.readUInt32() & 0xffffffffL; break;
                                case 2: value = e.readBytes(); break;
                                default: e.skipField(t);
                            }
                        }
                        // A repeated key replaces the earlier entry, and an entry without a value
                        // maps to an empty thread.
                        threads.put(key, value);
                        break;
                    }
                    default:
                        in.skipField(tag);
                }
            }
        }
        ByteString crashing = threads.get(tid);
        // Also reached for an empty stream, where readTag returns 0 at once and no threads were
        // stored.
        if (crashing == null) return null;

        JSONObject out = new JSONObject();
        // signal and code are always written, as empty strings when absent; abort is written only
        // when non-empty.
        out.put("signal", signal);
        out.put("code", code);
        if (fault != null) out.put("fault_addr", fault);
        if (!abort.isEmpty()) out.put("abort", abort);
        JSONArray frames = new JSONArray();
        CodedInputStream th = crashing.newCodedInput();
        String name = "";
        for (int t; (t = th.readTag()) != 0; ) {
            switch (WireFormat.getTagFieldNumber(t)) {
                case 2: name = th.readString(); break;
                case 4: // current_backtrace
                    // Frames past MAX_FRAMES are skipped without parsing, so only the first eight
                    // in stream order are kept.
                    if (frames.length() < MAX_FRAMES) frames.put(frame(th.readBytes().newCodedInput()));
                    else th.skipField(t);
                    break;
                default: th.skipField(t);
            }
        }
        out.put("thread", name);
        out.put("frames", frames);
        return out;
    }

    /** One BacktraceFrame: module (the file's base name), offset (rel_pc in hex), function. */
    private static JSONObject frame(CodedInputStream f) throws Exception {
        long relPc = 0;
        String function = "", file = "";
        for (int t; (t = f.readTag()) != 0; ) {
            switch (WireFormat.getTagFieldNumber(t)) {
                case 1: relPc = f.readUInt64(); break;
                case 4: function = f.readString(); break;
                case 6: file = f.readString(); break;
                default: f.skipField(t);
            }
        }
        JSONObject out = new JSONObject();
        // lastIndexOf gives -1 when there is no slash, so the whole name is kept:
        // "/system/lib64/libc.so" gives "libc.so", and "libc.so" stays as it is.
        out.put("module", file.substring(file.lastIndexOf('/') + 1));
        // Hex without a 0x prefix, unlike fault_addr: a rel_pc of 4096 gives "1000".
        out.put("offset", Long.toHexString(relPc));
        out.put("function", function);
        return out;
    }
}
