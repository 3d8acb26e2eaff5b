/*
 * Picks a CryptoService from the crypto section of ConfigInfo. A JceConfig yields a Jce, and a
 * VaeConfig yields a Vae built with the given FPE mode. When there is no crypto section, the
 * separate vae section is used. Any other case throws BDTException.
 */
package com.pelvofen.bdt.crypto;

import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.JceConfig;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.dto.policy.FPEMode;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.jce.Jce;
import com.pelvofen.bdt.vae.Vae;

public class CryptoServiceFactory {

	private static Jce JCE_INSTANCE = null;

	public static CryptoService getCryptoService(ConfigInfo config, FPEMode fpeMode) throws BDTException {
		if (config.getCrypto() != null) {
			if (config.getCrypto() instanceof JceConfig) {
				// Returns JCE_INSTANCE when it is set, otherwise builds a new Jce from the
				// JceConfig.
				if (JCE_INSTANCE == null ) {
					return new Jce((JceConfig) config.getCrypto());
				} else {
					return JCE_INSTANCE;
				}
			} else if (config.getCrypto() instanceof VaeConfig) {
				return new Vae((VaeConfig) config.getCrypto(), fpeMode);
			}
		} else if (config.getVae() != null) {
			return new Vae(config.getVae(), fpeMode);
		}
		// Reached when both sections are null, or when the crypto section is neither a JceConfig
		// nor a VaeConfig.
		throw new BDTException("Crypto configuation invalid.");
	}

}
