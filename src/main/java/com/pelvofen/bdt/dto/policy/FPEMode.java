package com.pelvofen.bdt.dto.policy;

/**
 * Specify the mode that Format Preserving Encryption (FPE)
 * will use for processing data on cell-by-cell basis
 *
 */
public enum FPEMode 
{
	/** specify processing each byte as ASCII character for the entire cell */
	ASCII, 
	/** specify FPE processes a cell as entire unicode string */
	UTF; 	// Note that 'UTF' is not an abbreviation for 'UTF8'

        /**
         * This is an instance method, so it needs a constant to call on, and it returns ASCII
         * whichever constant that is.
         */
        public FPEMode getDefaultMode() {
		return FPEMode.ASCII;
	}
}
