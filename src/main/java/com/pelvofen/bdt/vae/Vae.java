package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.crypto.CryptoService;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.dto.policy.FPEMode;
import com.pelvofen.bdt.dto.policy.FpeInfo;
import com.pelvofen.bdt.exception.VAEConnectionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each batch call opens one PKCS#11 session, resolves the key once, and closes the session in
 * finally.
 */
public class Vae implements CryptoService {

  private VaeConfig vaeConfig;
  private FPEMode fpemode = FPEMode.ASCII;
  /**
   * Maps key name to key handle and is shared by all instances, their batch threads and cacheKey
   * callers, so every read and write is synchronized.
   */
  private static Map<String, Long> cachedKeys = Collections.synchronizedMap(new HashMap<>());
  private static final Logger logger = LoggerFactory.getLogger(Vae.class);

  /**
   * @param config  VAE connection configuration
   * @param fpeMode FPE mode; ASCII is kept when null
   */
  public Vae(final VaeConfig config, final FPEMode fpeMode) {
    vaeConfig = config;
    if(null != fpeMode) {
      this.fpemode = fpeMode;
    }
  }

  public static void cacheKey(final String key, final long value) {
    cachedKeys.put(key, value);
  }

  public static Long getCachedKey(final String key) {
    return cachedKeys.get(key);
  }

  private void closeSession(final Vpkcs11Session session) {
    logger.trace("Closing vae session");
    try {
      VaeHelper.closeDown(session);
    } catch (final Exception e) {
      logger.warn("Error while closing Vae session.", e);
    }
    logger.trace("Closed vae session");
  }

  /**
   * @param fields       List of strings to be encrypted.
   * @param ivSource     IV source list, 1 to 1 element mapping with fields.
   * @param tweakSource  tweak source list, 1 to 1 element mapping with fields.
   *                     If tweak source is not specified then it will use tweak from attached key profile
   *                     in configuration.
   * @param config       encryption action configuration
   * @return encrypted fields, null for fields that failed
   * @throws Exception if no session can be opened or the key is not found
   */
  @Override
  public List<Object> encryptBatch(final List<Object> fields,
                                   final AbstractEncryptActionConfig config,
                                   final List<Object> ivSource,
                                   final List<Object> tweakSource) throws Exception {
    final EncryptionAlgo encryptionAlgo = getEncryptionAlgo(config);
    Vpkcs11Session session = null;
    try {
      // An unsupported config or null fields returns null. finally still calls closeSession with a
      // null session, and closeSession only logs errors.
      if ((null == encryptionAlgo) || (null == fields)) {
        return null;
      }

      session = VaeHelper.startUp(vaeConfig);

      if (session == null) {
        throw new VAEConnectionException("Could not get session");
      }
      // A null or empty source list means no per-field value. A non-empty one must be at least as
      // long as fields.
      boolean hasIvSource = ((ivSource != null) && (ivSource.size() != 0));
      boolean hasTweakSource = ((tweakSource != null) && (tweakSource.size() != 0));
      Long keyID = getKeyId(config.getKey(), session);
      List<Object> encryptedFields = new ArrayList<>();
      for (int i = 0; i < fields.size(); i++) {
        // Per-field failures, a short source list included, become null at that index, so the
        // output stays aligned with the input. Only session and key errors abort the batch.
        try {
          Object field = fields.get(i);
          Object ivParam = null;
          Object tweakParam = null;
          if (hasIvSource) {
            ivParam = ivSource.get(i);
          }
          if (hasTweakSource) {
            tweakParam = tweakSource.get(i);
          }
          Object data = null;
          // AES configs take the IV, and FF1 and FPE take the tweak.
          if (config instanceof AesCbcPadInfo  || config instanceof AesCtrInfo) {
            data = encryptionAlgo.encrypt(field, config, session, keyID, ivParam);
          } else if (config instanceof FF1Info || config instanceof FpeInfo) {
            data = encryptionAlgo.encrypt(field, config, session, keyID, tweakParam);
          }
          encryptedFields.add(data);
        } catch (final Exception e) {
          encryptedFields.add(null);
          logger.error("Error: " + e.getMessage() , e);
        }
      }
      return encryptedFields;
    } catch (final Exception e) {
      logger.error(e.getMessage(), e);
      throw e;
    } finally {
        closeSession(session);
    }
  }

  /**
   * @param fields       List of strings to be decrypted.
   * @param ivSource     IV source list, 1 to 1 element mapping with fields.
   * @param tweakSource  tweak source list, 1 to 1 element mapping with fields.
   *                     If tweak source is not specified then it will use tweak from attached key profile
   *                     in configuration.
   * @param config       encryption action configuration
   * @return decrypted fields, null for fields that failed
   * @throws Exception if no session can be opened or the key is not found
   */
  @Override
  public List<Object> decryptBatch(final List<Object> fields,
                                   final AbstractEncryptActionConfig config,
                                   final List<Object> ivSource,
                                   final List<Object> tweakSource) throws Exception {
    final EncryptionAlgo encryptionAlgo = getEncryptionAlgo(config);
    Vpkcs11Session session = null;
    try {
      if ((null == encryptionAlgo) || (null == fields)) {
        return null;
      }
      session = VaeHelper.startUp(vaeConfig);
      if (session == null) {
        throw new VAEConnectionException("Could not get session");
      }
      boolean hasIvSource = ((ivSource != null) && (ivSource.size() != 0));
      boolean hasTweakSource = ((tweakSource != null) && (tweakSource.size() != 0));
      Long keyID = getKeyId(config.getKey(), session);
      List<Object> decryptedFields = new ArrayList<>();
      for (int i = 0; i < fields.size(); i++) {
        // Unlike encryptBatch, the source lookups sit outside the per-field try, so a source list
        // shorter than fields fails the whole batch.
        Object field = fields.get(i);
        Object ivParam = null;
        Object tweakParam = null;
        if (hasIvSource) {
          ivParam = ivSource.get(i);
        }
        if (hasTweakSource) {
          tweakParam = tweakSource.get(i);
        }
        try {
          Object data = null;
          if (config instanceof AesCbcPadInfo  || config instanceof AesCtrInfo) {
            data = encryptionAlgo.decrypt(field, config, session, keyID, ivParam);
          } else if (config instanceof FF1Info || config instanceof FpeInfo) {
            data = encryptionAlgo.decrypt(field, config, session, keyID, tweakParam);
          }
          decryptedFields.add(data);
        } catch (final Exception e) {
          decryptedFields.add(null);
          logger.error("Error: " + e.getMessage(), e);
        }
      }
      return decryptedFields;
    } catch (final Exception e) {
      logger.error(e.getMessage(), e);
      throw e;
    } finally {
        closeSession(session);
    }
  }

  /**
   * A new algorithm object is made per batch, and FPE gets this instance's mode.
   */
  private EncryptionAlgo getEncryptionAlgo(final AbstractEncryptActionConfig config) {
    if (config instanceof FpeInfo) {
      final Fpe fpe =  new Fpe();
      fpe.setMode(fpemode);
      return fpe;
    } else if (config instanceof FF1Info) {
      return new FF1();
    } else if (config instanceof AesCtrInfo) {
      return new AesCtr();
    } else if(config instanceof AesCbcPadInfo) {
      return new AesCbcPad();
    }
    logger.error("encryption type not supported");
    return null;
  }

  @Override
  public List<Object> rekeyBatch(final List<Object> fields,
                                 final AbstractEncryptActionConfig oldConfig,
                                 final AbstractEncryptActionConfig newConfig,
                                 final List<Object> oldIvSource,
                                 final List<Object> oldTweakSource,
                                 final List<Object> newIvSource,
                                 final List<Object> newTweakSource) throws Exception {
    // Opens two sessions, one per batch. A field that failed decryption arrives here as null. A
    // null result from decryptBatch makes encryptBatch return null too.
    final List<Object> decryptedFields = decryptBatch(fields, oldConfig, oldIvSource, oldTweakSource);
    return encryptBatch(decryptedFields, newConfig, newIvSource, newTweakSource);
  }

  /**
   * Only names missing from the cache are searched; a cached handle is reused in later sessions as
   * is.
   */
  private Long getKeyId(final String keyname, final Vpkcs11Session session) {
    Long keyID = cachedKeys.get(keyname);
    if (null == keyID) {
      keyID = VaeHelper.findKey(session, keyname);
      synchronized (Vae.class) {
        cachedKeys.put(keyname, keyID);
      }
    }
    // A 0 handle counts as not found. It is cached before this check, so later calls with the same
    // name throw without searching again.
    if (keyID == 0L) {
      logger.error("key not found...");
      throw new IllegalArgumentException("key '" + keyname + "' not found");
    }
    return keyID;
  }
}
