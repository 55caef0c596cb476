/*
 * Adapts the InMobi ad SDK to the DralatecConnector base class. initialize loads web-view script
 * with three decoded names and registers two ad listeners, each built with this connector. The
 * metadata getters return decoded strings, except getSdkVersion, which asks InMobiSdk directly.
 * Package-level accessors hold the ad type, unit, title, JSON settings and ready flag for one
 * connector instance. Every method also advances two static counters that are shared by all
 * instances and every thread, so a call's branch depends on every earlier call in the process.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class InMobiConnector extends DralatecConnector {
    private Advertising.AdType adType;
    private String adUnit;
    private String adTitle;
    private JSONObject settings;
    private boolean ready;

    // Counters updated on every call; their parity drives the guard branches below
    private static int guardCounter = 1;
    /**
     * Starts at 0 by default. Each update stores a non-negative sum modulo 128, so both counters
     * stay within 0 to 127.
     */
    private static int guardIndex;
    private static long xorKey;

    static {
        // Because xorKey is a long, each XOR in decodeString is done in 64 bits; the cast back to
        // char then keeps only the low 16 bits.
        xorKey = 747140175746266864L;
    }

    public InMobiConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() throws UnsupportedEncodingException {

        // The three decoded names go to loadWebViewJs in this order, before any listener is
        // registered.
        String inmobi   =  decodeString("\0").intern();
        String biTrackMethod  = decodeString("\0").intern();
        String biAdTrackMethod   =  decodeString("\0").intern();
        loadWebViewJs(inmobi, biTrackMethod, biAdTrackMethod);

        // Both listeners receive this connector, so they can read and change the fields below
        // through the package-level accessors.
        InMobiIntegration adImplementation = new InMobiIntegration(this);
        addAdListener(adImplementation);
        addAdListener(new AdEventListener(this));

        // Starting from the initial guardCounter of 1, this sets guardIndex to 22.
        final int i = guardCounter + 21;
        guardIndex = i % 128;
    }

    @Override
    public String getConnectorName() {

        // The parity test uses the raw sum rather than the stored remainder. Because 128 is even,
        // both have the same parity. For example, guardIndex 10 gives 85, which is odd, and 85 is
        // also what gets stored.
        final int i = guardIndex + 75;
        guardCounter = i % 128;
        String name;
        if (i % 2 != 0) {
            name = decodeString("\0").intern();
        } else {
            name = decodeString("").intern();
            int i8 = 7 / 0;
        }
        // This reads guardIndex again, not the value just stored in guardCounter, so the second
        // branch depends only on guardIndex.
        final int i9 = guardIndex + 111;
        guardCounter = i9 % 128;
        if (i9 % 2 != 0) {
            return name;
        }
        ((InMobiConnector) null).superHashCode();
        return name;
    }

    @Override
    public String getConnectorDisplayName() {

        final int i = guardIndex + 51;
        guardCounter = i % 128;
        String dName;
        if (i % 2 != 0) {
            dName = decodeString("\0").intern();
        } else {
            dName = decodeString("").intern();
            ((InMobiConnector) null).superHashCode();
        }
        // This final update only advances guardCounter; it does not change the returned name.
        final int i9 = guardIndex + 9;
        guardCounter = i9 % 128;
        return dName;
    }

    @Override
    public String getConnectorVersion() {

        final int i = guardCounter + 63;
        guardIndex = i % 128;
        // The decode runs on every call and is not cached; intern makes repeated results share one
        // String instance.
        String cVersion = decodeString("\0").intern();
        final int i9 = guardCounter + 95;
        guardIndex = i9 % 128;
        if (i9 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return cVersion;
    }

    @Override
    public String getSdkVersion() {

        final String sdkVersion;
        final int i = guardCounter + 13;
        guardIndex = i % 128;
        if (i % 2 == 0) {
            // The version comes from the InMobi SDK at call time, so it reflects the SDK library
            // actually linked into the app.
            sdkVersion = InMobiSdk.getVersion();
        } else {
            sdkVersion = InMobiSdk.getVersion();
            ((InMobiConnector) null).superHashCode();
        }
        return sdkVersion;
    }

    @Override
    public String getMinAgentVersion() {

        final String agentVersion;
        final int i = guardCounter + 47;
        guardIndex = i % 128;
        if (i % 2 == 0) {
            agentVersion = decodeString("\0").intern();
        } else {
            agentVersion = decodeString("").intern();
            int length = ((Object[]) null).length;
        }

        final int i8 = guardIndex + 89;
        guardCounter = i8 % 128;
        if (i8 % 2 == 0) {
            ((InMobiConnector) null).superHashCode();
        }
        return agentVersion;
    }

    @Override
    public String getMinSdkVersion() {

        String sdkVersion;
        final int i = guardIndex + 29;
        guardCounter = i % 128;
        if (i % 2 == 0) {
            sdkVersion = decodeString("").intern();
            int i8 = 78 / 0;
        } else {
            sdkVersion = decodeString("\0").intern();
        }
        return sdkVersion;
    }

    @Override
    public String getMaxSdkVersion() {

        final int i = guardIndex + 77;
        guardCounter = i % 128;
        final String sdkVersion = decodeString("\0").intern();
        final int i10 = guardCounter + 7;
        guardIndex = i10 % 128;
        return sdkVersion;
    }

    /**
     * The flag starts false and changes only through setReady.
     */
    final boolean getReady() {

        final int i = guardIndex + 13;
        guardCounter = i % 128;
        // The field is read between the two counter updates; neither update affects the value
        // returned.
        final boolean z = this.ready;
        final int i9 = guardCounter + 63;
        guardIndex = i9 % 128;
        return z;
    }

    final void setReady(boolean ready) {

        final int i = guardIndex + 29;
        guardCounter = i % 128;
        // This is a plain field write with no synchronization, while the counters it updates are
        // static and shared.
        this.ready = ready;
        final int i8 = guardIndex + 93;
        guardCounter = i8 % 128;
    }

    final String getAdUnit() {

        final int i = guardCounter + 81;
        guardIndex = i % 128;
        // This returns null until setAdUnit has been called.
        final String str = this.adUnit;
        final int i9 = guardCounter + 119;
        guardIndex = i9 % 128;
        return str;
    }

    final void setAdUnit(String adUnit) {

        final int i = guardCounter + 47;
        guardIndex = i % 128;
        this.adUnit = adUnit;
        final int i9 = guardCounter + 107;
        guardIndex = i9 % 128;
    }

    final Advertising.AdType getAdType() {

        final int i = guardCounter + 37;
        guardIndex = i % 128;
        final Advertising.AdType adType = this.adType;
        final int i9 = guardCounter + 83;
        guardIndex = i9 % 128;
        return adType;
    }

    final void setAdType(Advertising.AdType adType) {

        final int i = guardIndex + 29;
        guardCounter = i % 128;
        // The new ad type is stored before the counter is checked, so it is in place whichever way
        // the branch goes.
        this.adType = adType;
        int i10 = guardCounter + 109;
        guardIndex = i10 % 128;

        if (i10 % 2 == 0) {
            return;
        }
        ((InMobiConnector) null).superHashCode();
    }

    final JSONObject getSettings() {

        final JSONObject jSONObject;
        final int i = guardCounter + 77;
        guardIndex = i % 128;
        if (i % 2 == 0) {
            jSONObject = this.settings;
        } else {
            jSONObject = this.settings;
            int i8 = 35 / 0;
        }
        return jSONObject;
    }

    final void setSettings(JSONObject settings) {
        final int i9 = guardIndex + 29;
        guardCounter = i9 % 128;
        // The object is stored as given, so later changes to it by the caller show through
        // getSettings.
        this.settings = settings;

        final int i = guardIndex + 79;
        guardCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    final String getAdTitle() {
        final int i = guardCounter + 87;
        guardIndex = i % 128;
        // This returns null until setAdTitle has been called.
        String s = this.adTitle;

        final int i9 = guardCounter + 111;
        guardIndex = i9 % 128;

        return s;
    }

    final void setAdTitle(String adTitle) {

        final int i = guardIndex + 115;
        guardCounter = i % 128;
        if (i % 2 != 0) {
            this.adTitle = adTitle;
        } else {
            this.adTitle = adTitle;
            int i10 = 44 / 0;
        }
        final int i8 = guardIndex + 93;
        guardCounter = i8 % 128;
    }

    // Decodes an obfuscated string: the first char is the seed, the rest are XORed with it and xorKey
    private static String decodeString (String encoded) {
        // Typed as Object so that the same variable can hold the input string or its char array
        // before the cast below.
        Object source = encoded;
        int i = 1;
        if (encoded != null) {
            final int i2 = guardIndex + 89;
            guardCounter = i2 % 128;
            if (i2 % 2 == 0) {
                source = encoded.toCharArray();
                int i3 = 85 / 0;
            } else {
                source = encoded.toCharArray();
            }
        }
        char[] chars = (char[]) source;

        // The first char is used only as the seed, so the output is one char shorter than the
        // input.
        char seed = chars[0];
        char[] decoded = new char[chars.length-1];

        // The index starts at 1 to skip the seed, and each output char goes to position i - 1.
        for (; i < chars.length; i++) {

            final int i5 = guardIndex + 35;
            guardCounter = i5 % 128;

            // Multiplication binds tighter than XOR, so each char is XORed with i times the seed
            // and then with xorKey. The position therefore changes the mask for every char.
            decoded[i-1] = (char) (chars[i] ^ i * seed ^ xorKey);
        }
        return new String(decoded);
    }

    /**
     * Returns the parent class's hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}
