/*
 * Registers MoPub ad integrations with the agent and reports the connector's name, versions and
 * supported SDK range. The class static block fills a char table, then decode turns slices of it
 * into the version strings that the getters return. initialize decodes two script payloads and
 * hands them to the base class, then adds one listener per ad format whose classes AdClassProvider
 * reports present. Two static counters, kept in 0 to 127, are read and rewritten by almost every
 * method, so their values depend on the order of calls.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.mopub.common.MoPub;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

class MoPubConnector extends DralatecConnector {

    /**
     * Per-position mask factor: decode XORs each char with the low 16 bits of its index times this
     * value.
     */
    private static long cipherKey = 1498562370680828041L;
    private static int decodeCounter = 1;
    /**
     * Holds 12470 chars; every decode slice must end at or before that bound, and the last version
     * slice ends exactly there, at 12465 plus 5.
     */
    private static char[] charTable;
    public static String CONNECTOR_VERSION;
    public static String MIN_AGENT_VERSION;
    public static String SDK_MIN_SUPPORTED_VERSION;
    public static String SDK_MAX_SUPPORTED_VERSION;
    private static int decodeOffset;

    static {
        try {
            // Version strings are stored encoded in a char table and decoded on class load.
            char[] cs = new char[12470];
            // Views the ISO-8859-1 bytes as big-endian chars, two bytes per char, so 24940 bytes
            // yield exactly 12470 entries.
            ByteBuffer.wrap(new String(new char[2 * 12470])
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 12470);
            charTable = cs;
            CONNECTOR_VERSION = decode('\uf077', 12450, 5).intern();
            MIN_AGENT_VERSION = decode('\u8d9d', 12455, 5).intern();
            SDK_MIN_SUPPORTED_VERSION = decode('\0', 12460, 5).intern();
            SDK_MAX_SUPPORTED_VERSION = decode('\u6440', 12465, 5).intern();
            int i1 = decodeCounter + 105;
            decodeOffset = i1 % 128;
            if (i1 % 2 != 0) {
                ((MoPubConnector) null).superHashCode();
            }
        } catch (Throwable undeclared$) {
            // Rethrows any failure unchanged and unwrapped, so a bad table leaves the class
            // unusable rather than with null versions.
            throw rethrow(undeclared$);
        }
    }

	MoPubConnector(Context ctx, IAgent agent) {
		super(ctx, agent);
	}

	@Override
	public void initialize() throws UnsupportedEncodingException {
		/* Load interjected JS */
		String utilsJs;
		String webviewJs;

		// Both slices below are decoded again for loadWebViewJs, so the utils and web view loaders
		// receive identical second and third arguments.
		utilsJs = decode('\uf044', 0, 3691).intern();
		webviewJs = decode('\0', 3691, 14).intern();

		loadUtilsJs(utilsJs, webviewJs, decode('\ud896', 3705, 3).intern());
		loadWebViewJs(decode('\u4ef8', 3708, 8721).intern(), decode('\0', 3691, 14).intern(), decode('\ud896', 3705, 3).intern());

        // The class checks depend on the agent's isProde flag, so listener registration can differ
        // between agent modes.
        AdClassProvider classProvider = AdClassProvider.create(getAgent().isProde());

		// The browser integration is added unconditionally; every other listener depends on a
		// class check.
		addAdListener(new MoPubBrowserIntegration(this));

		if (classProvider.checkInterstitial()) {
			addAdListener(new MoPubInterstitialIntegration(this));
			// Scrambling counters shared with the string decoder
			int step = decodeOffset + 103;
			decodeCounter = step % 128;
		}

		if (classProvider.checkRewardedVideo()) {
			addAdListener(new MoPubRewardedVideoIntegration(this));
		}

		if (classProvider.checkHtmlBanner()) {
			addAdListener(new MoPubIntegration(this));
		}

		if (classProvider.checkNativeAd()) {
			addAdListener(new MoPubNativeIntegration(this));
			// The native view integration is told whether the media layout class is available.
			addAdListener(new MoPubNativeViewIntegration(this, classProvider.checkMediaLayout()));
		}

		int step = decodeCounter + 67;
		decodeOffset = step % 128;
	}

	@Override
	public String getConnectorName() {
		int step = decodeOffset + 39;
		decodeCounter = step % 128;
		int offset;
		int length;
		if (step % 2 != 0) {
			offset = 12429;
			length = 5;
		} else {
			offset = 17555;
			length = 3;
		}
		// The parity of step selects the slice; for example, with decodeOffset at 30, step is 69,
		// odd, so offset 12429 and length 5 are used.
		return decode('\u8418', offset, length).intern();
	}

	@Override
	public String getConnectorDisplayName() {
		int step = decodeCounter + 61;
		decodeOffset = step % 128;
		String name = (step % 2 == 0 ? decode('\u81d9', 12434, 5) : decode('\u81d9', 2811, 2)).intern();
		int next = decodeOffset + 83;
		decodeCounter = next % 128;
		if (next % 2 != 0) {
			return name;
		}
		((MoPubConnector) null).superHashCode();
		return name;
	}

	@Override
	public String getConnectorVersion() {
		int step = decodeOffset + 35;
		decodeCounter = step % 128;
		String version = MoPubConnector.CONNECTOR_VERSION;
		int next = decodeCounter + 23;
		decodeOffset = next % 128;
		if (next % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return version;
	}

	@Override
	public String getSdkVersion() {
		int step = decodeOffset + 93;
		decodeCounter = step % 128;
		String version;
		try {
			// Reads a static field of MoPub whose name is decoded, passing null because the field
			// is static.
			version = (String) MoPub.class.getDeclaredField(decode('\u5a98', 12439, 11).intern()).get(null);
		} catch (Exception e) {
			// Any reflection failure falls back to the first public static final String field the
			// agent finds on MoPub.
			try {
				return (String) getAgent().getFirstFieldOfType(MoPub.class, String.class,
						Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, 0).get(null);
			} catch (IllegalAccessException e1) {
				// Only IllegalAccessException yields null here; other failures from the fallback
				// propagate to the caller.
				return null;
			}
		}
		int next = decodeCounter + 123;
		decodeOffset = next % 128;
		return version;
	}

	@Override
	public String getMinAgentVersion() {
		int step = decodeCounter + 33;
		decodeOffset = step % 128;
		String version = MoPubConnector.MIN_AGENT_VERSION;
		int next = decodeCounter + 81;
		decodeOffset = next % 128;
		if (next % 2 == 0) {
			return version;
		}
		int quotient = 41 / 0;
		return version;
	}

	@Override
	public String getMinSdkVersion() {
		int step = decodeOffset + 81;
		decodeCounter = step % 128;
		String version;
		if (step % 2 != 0) {
			version = MoPubConnector.SDK_MIN_SUPPORTED_VERSION;
		} else {
			version = MoPubConnector.SDK_MIN_SUPPORTED_VERSION;
			int length = ((Object[]) null).length;
		}
		int next = decodeCounter + 45;
		decodeOffset = next % 128;
		return version;
	}

	@Override
	public String getMaxSdkVersion() {
		int step = decodeCounter + 17;
		decodeOffset = step % 128;
		String version;
		if (step % 2 == 0) {
			version = MoPubConnector.SDK_MAX_SUPPORTED_VERSION;
		} else {
			version = MoPubConnector.SDK_MAX_SUPPORTED_VERSION;
			int quotient = 83 / 0;
		}
		return version;
	}

    private static String decode(char key, int offset, int len) {
        char[] buffer = new char[len];
        int step = decodeOffset + 53;
        decodeCounter = step % 128;
        for (int i = 0; i < len; i++) {
            // The char cast keeps the low 16 bits of the product, so the mask repeats no wider
            // than a char; with i at 0 only key applies.
            buffer[i] = (char) (((char) (charTable[offset + i]) ^ key) ^ (((long) (i)) * cipherKey));
            int next = decodeOffset + 57;
            decodeCounter = next % 128;
        }
        return new String(buffer);
    }

    /**
     * The unchecked cast is erased, letting any Throwable escape without being declared; the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
