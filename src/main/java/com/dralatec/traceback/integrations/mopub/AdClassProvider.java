/*
 * Reports which ad-library classes can be reached at runtime, using one of two providers picked by
 * create. DirectAdClasses returns class literals fixed at compile time, while
 * ReflectiveAdClassLoader looks each class up by a name built at runtime with classToLoad. Each
 * check method calls its matching getter, logs one debug line and returns true unless that call
 * throws. All log text is rebuilt by decodeString from slices of the shared encodedChars array.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.LogUtils;

/**
 * AdClassProvider provides the class of each of the different MoPub components
 * we use, either referenced directly or loaded by name at runtime.
 */
abstract class AdClassProvider {
    /**
     * decodeString multiplies this by each char's index, and the char cast keeps only the low 16
     * bits of that product.
     */
    private static long stringKey = 3597660298533226961L;
    /**
     * The slices are laid end to end: chars 0–29 are the first log argument in every check, and
     * the message slices run from 30 up to 284 + 34 = 318, exactly filling the array.
     */
    private static char[] encodedChars = new char[318];

    abstract Class interstitialClass() throws ClassNotFoundException;
    abstract Class rewardedVideoClass() throws ClassNotFoundException;
    abstract Class htmlBannerClass() throws ClassNotFoundException;
    abstract Class nativeAdClass() throws ClassNotFoundException;
    abstract Class mediaLayoutClass() throws ClassNotFoundException;

    /**
     * Both subclasses have private constructors, so this method is the way to get a provider: true
     * picks compile-time references and false picks lookup by name.
     */
    static AdClassProvider create(boolean forceStaticAccess) {
        return forceStaticAccess ? new DirectAdClasses() :
                                   new ReflectiveAdClassLoader();
    }

    final boolean checkInterstitial() {
        // Catching Throwable rather than only ClassNotFoundException also turns linkage errors
        // into a false result, such as a NoClassDefFoundError when a directly referenced class is
        // absent.
        try {
            interstitialClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u8a1c', 30, 28).intern());
            return true;
        }
        catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u041f', 58, 33).intern());
            return false;
        }
    }

    final boolean checkRewardedVideo() {
        try {
            rewardedVideoClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 91, 30).intern());
            return true;
        }
        catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u8147', 121, 35).intern());
            return false;
        }
    }

    final boolean checkHtmlBanner() {
        try {
            htmlBannerClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 156, 22).intern());
            return true;
        }
        catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 178, 27).intern());
            return false;
        }
    }

    final boolean checkNativeAd() {
        try {
            nativeAdClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 205, 22).intern());
            return true;
        }
        catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u00e0', 227, 27).intern());
            return false;
        }
    }

    final boolean checkMediaLayout() {
        try {
            mediaLayoutClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u2672', 254, 30).intern());
            return true;
        }
        catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\udd84', 284, 34).intern());
            return false;
        }
    }

    // Each char is xor'd with its index times the key and with the given mask.
    private static String decodeString(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The long product makes the whole expression a long, and the cast keeps its low 16
            // bits. For i = 0 the product is zero, so the first char is just the stored char xor
            // mask.
            chars[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ mask);
        }
        return new String(chars);
    }

    static final class DirectAdClasses extends AdClassProvider {
        private DirectAdClasses() {}

        @Override
        protected final Class interstitialClass() { return MoPubInterstitial.class; }

        @Override
        protected final Class rewardedVideoClass() { return MoPubRewardedVideos.class; }

        @Override
        protected final Class htmlBannerClass() { return HtmlBannerWebView.class; }

        @Override
        protected final Class nativeAdClass() { return NativeAd.class; }

        @Override
        protected final Class mediaLayoutClass() { return MediaLayout.class; }
    }

    static final class ReflectiveAdClassLoader extends AdClassProvider {
        private ReflectiveAdClassLoader() {}

        @Override
        protected final Class interstitialClass() throws ClassNotFoundException {
            // Class.forName also initializes the named class. It throws ClassNotFoundException
            // when no class has that name, and the check method turns that into false.
            return Class.forName(classToLoad("").intern());
        }

        @Override
        protected final Class rewardedVideoClass() throws ClassNotFoundException {
            return Class.forName(classToLoad("").intern());
        }

        @Override
        protected final Class htmlBannerClass() throws ClassNotFoundException {
            return Class.forName(classToLoad("").intern());
        }

        @Override
        protected final Class nativeAdClass() throws ClassNotFoundException {
            return Class.forName(classToLoad("").intern());
        }

        @Override
        protected final Class mediaLayoutClass() throws ClassNotFoundException {
            return Class.forName(classToLoad("").intern());
        }

        /// Decrypts an obfuscated class name.
        private static String classToLoad(String str) {
            char[] data = str != null ? str.toCharArray() : null;
            char[] decrypted = CharCipher.decrypt(760362543391092750L, data);
            // decrypt the rest of the string such that:
            //   - each char after the first 4 is xor'd with one of the first 4 chars
            //   - each such char is xor'd with its offset times the key
            for (int i = 4; i < decrypted.length; ++i) {
                // The loop starts at 4, so decrypted[i % 4] always reads one of the first four
                // chars, which the loop never changes. For example, for i = 5 the char is xored
                // with decrypted[1] and with 1 times the key.
                decrypted[i] ^= decrypted[i % 4] ^ (i - 4) * 760362543391092750L;
            }

            // The first four chars serve only as the xor prefix and are dropped from the returned
            // name.
            return new String(decrypted, 4, decrypted.length - 4);
        }
    }
}
