package com.pelvofen.bdt.crypto;

import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;

import java.util.List;

/**
 * Each batch call takes a list of values and returns a list of results; IV and tweak source lists
 * are passed alongside the values.
 */
public interface CryptoService {
	
	public List<Object> encryptBatch(List<Object> values, AbstractEncryptActionConfig config, List<Object> ivSource, List<Object> tweakSource)
			throws Exception;

	public List<Object> decryptBatch(List<Object> values, AbstractEncryptActionConfig config, List<Object> ivSource, List<Object> tweakSource)
			throws Exception;
	
	public List<Object> rekeyBatch(List<Object> values, AbstractEncryptActionConfig oldConfig, AbstractEncryptActionConfig newConfig, List<Object> oldIvSource,
			List<Object> oldTweakSource, List<Object> newIvSource, List<Object> newTweakSource) throws Exception;
}
