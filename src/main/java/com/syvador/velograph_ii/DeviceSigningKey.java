/*
 * Manages one EC P-256 signing key in the Android Keystore under a fixed alias. ensureKeyPair
 * reuses an existing key or generates one, trying StrongBox first and then plain keystore
 * generation. getPublicKeyPem exports the public half as PEM text, and signToBase64 signs bytes
 * with SHA256withECDSA; both return null until a key exists. Failures are logged by exception
 * class name and turned into false or null.
 */
package com.syvador.velograph_ii;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

public final class DeviceSigningKey {
  private static final String TAG = "DEVICE_SIGN_KEY";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  public static final String KEY_ALIAS = "velograph_device_signing";
  private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
  private static final String EC_CURVE = "secp256r1";

  /**
   * Names the key type for outside use: ECDSA on P-256, which is the secp256r1 curve generated
   * below.
   */
  public static final String SIGNING_ALG = "ecdsa-p256";

  private DeviceSigningKey() {}

  public static boolean ensureKeyPair() {
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
      // The Android Keystore is loaded with null because it takes no stream or password. A failure
      // here returns false without attempting generation.
      ks.load(null);
      if (ks.containsAlias(KEY_ALIAS)) {
        return true;
      }
    } catch (Exception e) {
      Log.w(TAG, "ensureKeyPair: Keystore недоступен: " + e.getClass().getSimpleName());
      return false;
    }

    // Without StrongBox the first call fails with StrongBoxUnavailableException, which
    // generateKeyPair turns into false, so the second call retries without it.
    if (generateKeyPair(true)) {
      Log.i(TAG, "Ключ подписи сгенерирован (StrongBox)");
      return true;
    }
    if (generateKeyPair(false)) {
      Log.i(TAG, "Ключ подписи сгенерирован (TEE)");
      return true;
    }

    Log.w(TAG, "ensureKeyPair: не удалось сгенерировать ключ подписи");
    return false;
  }

  private static boolean generateKeyPair(boolean preferStrongBox) {
    try {
      // The key is restricted to signing with a SHA-256 digest. The pair is stored in the keystore
      // under KEY_ALIAS, so the KeyPair returned by generateKeyPair is not needed.
      KeyGenParameterSpec.Builder builder =
          new KeyGenParameterSpec.Builder(
                  KEY_ALIAS,
                  KeyProperties.PURPOSE_SIGN)
              .setAlgorithmParameterSpec(new ECGenParameterSpec(EC_CURVE))
              .setDigests(KeyProperties.DIGEST_SHA256);

      if (preferStrongBox) {
        builder.setIsStrongBoxBacked(true);
      }

      KeyPairGenerator generator =
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
      generator.initialize(builder.build());
      generator.generateKeyPair();
      return true;
    } catch (StrongBoxUnavailableException e) {
      Log.d(TAG, "StrongBox недоступен - fallback на TEE");
      return false;
    } catch (Exception e) {
      Log.w(TAG, "generateKeyPair(strongBox=" + preferStrongBox + ") ошибка: "
          + e.getClass().getSimpleName());
      return false;
    }
  }

  public static String getPublicKeyPem() {
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
      ks.load(null);
      Certificate cert = ks.getCertificate(KEY_ALIAS);
      if (cert == null) {
        return null;
      }
      // getEncoded gives the X.509 SubjectPublicKeyInfo DER form, which is what the PUBLIC KEY PEM
      // label wraps.
      byte[] der = cert.getPublicKey().getEncoded();
      if (der == null) {
        return null;
      }
      return derToPem(der);
    } catch (Exception e) {
      Log.w(TAG, "getPublicKeyPem: ошибка " + e.getClass().getSimpleName());
      return null;
    }
  }

  public static String signToBase64(byte[] data) {
    if (data == null) {
      return null;
    }
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
      ks.load(null);
      // A missing alias or a non-private-key entry yields null instead of an exception.
      KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
      if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
        return null;
      }
      PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

      Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
      signature.initSign(privateKey);
      signature.update(data);
      // The result is the standard DER-encoded ECDSA signature, Base64 encoded on one line with no
      // breaks.
      byte[] signatureBytes = signature.sign();

      return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
    } catch (Exception e) {
      Log.w(TAG, "signToBase64: ошибка " + e.getClass().getSimpleName());
      return null;
    }
  }

  /**
   * Splits the Base64 text into 64-character lines between PEM markers. A P-256 public key is 91
   * DER bytes, which is 124 Base64 characters, so it gives lines of 64 and 60.
   */
  private static String derToPem(byte[] der) {
    String base64 = Base64.encodeToString(der, Base64.NO_WRAP);
    StringBuilder pem = new StringBuilder();
    pem.append("-----BEGIN PUBLIC KEY-----\n");
    final int lineLength = 64;
    int len = base64.length();
    for (int offset = 0; offset < len; offset += lineLength) {
      int end = Math.min(offset + lineLength, len);
      pem.append(base64, offset, end).append('\n');
    }
    pem.append("-----END PUBLIC KEY-----\n");
    return pem.toString();
  }
}
