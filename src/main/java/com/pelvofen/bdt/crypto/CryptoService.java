package com.pelvofen.bdt.crypto;

import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;

import java.util.List;

/**
 * Each batch call takes a list of values and returns a list of results; key and tweak lists are
 * passed alongside the values.
 */
public interface CryptoService {
	
	public List<Object> encryptBatch(List<Object> values, AbstractEncryptActionConfig config, List<Object> fpeKey, List<Object> tweak)
			throws Exception;

	public List<Object> decryptBatch(List<Object> values, AbstractEncryptActionConfig config, List<Object> fpeKey, List<Object> tweak)
			throws Exception;
	
	public List<Object> rekeyBatch(List<Object> values, AbstractEncryptActionConfig config, AbstractEncryptActionConfig config2, List<Object> fpeKey,
			List<Object> fpeKey2, List<Object> tweak, List<Object> tweak2) throws Exception;
}
