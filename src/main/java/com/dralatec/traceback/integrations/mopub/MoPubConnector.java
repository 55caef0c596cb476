package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.DralatecConnector;
import java.nio.ByteBuffer;

class MoPubConnector extends DralatecConnector {

    private static long decodeKey = 1498562370680828041L;
    private static int flowCounter = 1;
    private static char[] encodedChars;
    public static String CONNECTOR_VERSION;
    public static String MIN_AGENT_VERSION;
    public static String SDK_MIN_SUPPORTED_VERSION;
    public static String SDK_MAX_SUPPORTED_VERSION;
    private static int flowState;

    static {
        try {
            // Version strings are stored encoded in a char table and decoded on class load.
            char[] cs = new char[12470];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 12470);
            encodedChars = cs;
            CONNECTOR_VERSION = decode('\uf077', 12450, 5).intern();
            MIN_AGENT_VERSION = decode('\u8d9d', 12455, 5).intern();
            SDK_MIN_SUPPORTED_VERSION = decode('\0', 12460, 5).intern();
            SDK_MAX_SUPPORTED_VERSION = decode('\u6440', 12465, 5).intern();
            int i1 = flowCounter + 105;
            flowState = i1 % 128;
            if ((i1 % 2 != 0 ? 54 : 87) != 87) {
                ((MoPubConnector) null).super$hashCode();
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
}
