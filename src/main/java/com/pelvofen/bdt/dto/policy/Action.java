package com.pelvofen.bdt.dto.policy;

/**
 * Enumeration of actions that BDT request configured actions list. Each action specifies the requested transformation
 * the data security software will apply to the given data
 *
 */
public enum Action 
{
	/** specify encryption action */
	ENCRYPT,
	/** specify decryption action */
	DECRYPT,
	/** specify tokenization action */
	TOKENIZE, 
	/** specify detokenization action */
	DETOKENIZE, 
	/** specify rekey action */
	REKEY
}
