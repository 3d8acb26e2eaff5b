package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;

/**
 * basic interface for vee implementations. Implement it to add new algorithm support for vee. 
 *
 */
public  interface EncryptionAlgo {

	/**
	 * encrypt using the given config information 
	 * @param value the input that needs to be encrypted
	 * @param config the config of the encryption
	 * @param session the session that connects to the ksm
	 * @param keyID  the id to the key in the ksm
	 * @return encrypted output or exception
	 * @throws Exception if the encryption fails
	 */
	public Object encrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception;

	/**
	 * decrypt using the given config information 
	 * @param value the input that needs to be decrypted
	 * @param config the config of the decryption
	 * @param session the session that connects to the ksm
	 * @param keyID  the id to the key in the ksm
	 * @return decrypted output or exception
	 * @throws Exception if the decryption fails
	 */
	public Object decrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception;

	/**
	 * rekey support: decrypts with the old config and key, then encrypts with the new config and key.
	 * @param value old cipher text
	 * @param oldConfig old configuration
	 * @param newConfig new configuration
	 * @param session the key connection
	 * @param oldKeyId the id for the old key
	 * @param newKeyId the id for the new key
	 * @return rekey result or exception
	 * @throws Exception if the rekey fails
	 */
	public Object rekey(Object value, AbstractActionConfig oldConfig, AbstractActionConfig newConfig, Vpkcs11Session session, Long oldKeyId, Long newKeyId, Object oldParam, Object newParam) throws Exception;
}
