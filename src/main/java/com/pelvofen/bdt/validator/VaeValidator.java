package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.vae.Vae;
import com.pelvofen.bdt.vae.VaeHelper;
import com.pelvofen.bdt.vae.Vpkcs11Session;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VaeValidator {

	private Vpkcs11Session session;
	private static final Logger logger = LoggerFactory.getLogger(VaeValidator.class);

	@Autowired
	private ConfigInfo configInfo;

	/**
	 * Opens the session once. On failure it stays null, and the next call tries again.
	 */
	private synchronized void createSession(VaeConfig vaeConfig) {

		if (session == null) {
			try {
				session = VaeHelper.startUp(vaeConfig);
			} catch (Exception e) {
				logger.warn("Failed to load VAE library. Encryption operation will not work. Check VAE configuration.");
				logger.trace(e.getMessage(), e);
			}
		}
	}

	/**
	 * This method is responsible for validating key.
	 * 
	 * @param keyname
	 *            Name of the key to validate.
	 * @param vaeConfig
	 *            VAE configuration the session is opened with (crypto or vae section).
	 * @return {@link ValidatorResult} object with errors if any.
	 */
	public ValidatorResult validateKey(String keyname, VaeConfig vaeConfig) {

		ValidatorResult result = new ValidatorResult();

		if (StringUtils.isEmpty(keyname)) {
			result.put("Empty keyname", true);
			return result;
		}

		this.createSession(vaeConfig);
		// Without a session the key is not checked and the result stays empty.
		if (session != null) {
			// The cached id is used first, and only a miss asks the session. An id of 0 means the
			// key was not found.
			Long id = Vae.getCachedKey(keyname);
			if (id == null) {
				id = VaeHelper.findKey(session, keyname);
			}
			if (id == 0L) {
				result.put("VAL-1014", keyname);
			}
		} else {
			logger.debug("Vae session null. Skipped validate key.");
		}
		return result;

	}

	/**
	 * Check is FF1 is enabled.
	 * 
	 * @return boolean
	 */
	public boolean isFF1Enabled() {

		// Reports false when no session could be opened.
		this.createSession(configInfo.getVae());
		if (session != null) {
			return VaeHelper.isFF1Enabled(session);
		} else {
			logger.debug("Vae session null. Skipped validate key.");
			return false;
		}
	}
}
