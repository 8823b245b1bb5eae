/*
 * Stand-in for the device's default crypto provider ("AndroidOpenSSL") in one respect: on Android
 * Cipher.getInstance("RSA") is raw RSA (no padding), while a desktop JVM pads it (PKCS#1).
 * PrintProtocol signs its protocols with the device's meaning. This provider, put first, answers
 * "RSA" with the JVM's RSA/ECB/NoPadding. The tests that sign and the start install it.
 */
package androidkeystore;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

public final class AndroidRsaStandIn extends Provider {

    private AndroidRsaStandIn() {
        super("AndroidOpenSSL", "1.0", "raw RSA as Android's Cipher \"RSA\"");
        put("Cipher.RSA", RawRsa.class.getName());
    }

    /** Puts the provider first, once per process. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.insertProviderAt(new AndroidRsaStandIn(), 1);
        }
    }

    /** Forwards to the JVM's unpadded RSA. */
    public static final class RawRsa extends CipherSpi {
        private final Cipher rsa;

        public RawRsa() throws Exception {
            rsa = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return rsa.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return rsa.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return rsa.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return rsa.getParameters(); }

        @Override protected void engineInit(int mode, Key key, SecureRandom random) {
            try {
                rsa.init(mode, key, random);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
            engineInit(mode, key, random);
        }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) {
            engineInit(mode, key, random);
        }

        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return rsa.update(in, off, len); }

        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
            try {
                return rsa.update(in, off, len, out, outOff);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) {
            try {
                return rsa.doFinal(in, off, len);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) {
            try {
                return rsa.doFinal(in, off, len, out, outOff);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
