package com.pelvofen.bdt.util;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.dto.policy.FpeAesInfo;
import com.pelvofen.bdt.dto.policy.FpeInfo;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.Rekey;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.Tokenization;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.AbstractFileInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for loading policy files, asking which actions a policy uses, and filling unset
 * destination file settings from the source. Not instantiable.
 */
public class PolicyUtil {

    private static final Logger logger = LoggerFactory.getLogger(PolicyUtil.class);

    private PolicyUtil() {
    }

    /**
     * Loads and parses a policy configuration file.
     * 
     * @return The parsed PolicyInfo object
     */
    public static PolicyInfo<AbstractDataInfo> fromJsonFile(String filepath) {
        logger.info("loading policy file: {}", filepath);
        try {
            // A null parse result is turned into an IOException so it takes the same path as a
            // parse failure. Every failure leaves as a VbtException that carries only the message
            // text.
            PolicyInfo<AbstractDataInfo> p = JsonUtil.fromJsonFile(filepath, PolicyInfo.class);
            if (p == null) {
                throw new IOException("Failed to read/parse policy file");
            }
            return p;
        } catch (Exception e) {
            throw new VbtException("Error loading policy file. " + e.getMessage());
        }
    }


    /**
     * Returns the IV source only for the four encrypt configuration types that carry one. Any
     * other type, including null, yields null.
     */
    public static String getIvColumn(AbstractActionConfig config) {
        if (config instanceof AbstractEncryptActionConfig) {
            if (config instanceof AesCbcPadInfo) {
                return ((AesCbcPadInfo)config).getIvSource();
            }

            if (config instanceof AesCtrInfo) {
                return ((AesCtrInfo)config).getIvSource();
            }

            if (config instanceof DESedeInfo) {
                return ((DESedeInfo)config).getIvSource();
            }

            if (config instanceof FpeAesInfo) {
                return ((FpeAesInfo)config).getIvSource();
            }
        }

        return null;
    }

    /**
     * Returns the tweak source only for the three FPE-style configuration types. Any other type,
     * including null, yields null.
     */
    public static String getTweakColumn(AbstractActionConfig config) {
        if (config instanceof AbstractEncryptActionConfig) {

            if (config instanceof FpeInfo) {
                return ((FpeInfo)config).getTweakSource();
            }

            if (config instanceof FF1Info) {
                return ((FF1Info)config).getTweakSource();
            }

            if (config instanceof FpeAesInfo) {
                return ((FpeAesInfo)config).getTweakSource();
            }


        }

        return null;
    }

    @SuppressWarnings("rawtypes")
    private static Rekey buildRekey(AbstractActionConfig config1, AbstractActionConfig config2) {
        // Insertion order is kept, so config1 sits at index 0 and config2 at index 1. Two equal
        // configs collapse into a single entry.
        Set<AbstractActionConfig> set = new LinkedHashSet<AbstractActionConfig>(2);
        set.add(config1);
        set.add(config2);
        return new Rekey(set);
    }

    private static Tokenization buildTokenization(String group, String template) {
        return new Tokenization(group, template, null);
    }

    private static Tokenization buildTokenization(String group, String template, Action action) {
        return new Tokenization(group, template, action);
    }

    /**
     * Return rekey for a column, or null if the column action is not rekey.
     * 
     * @param cc The column configuration
     * @return The rekey configuration or null
     */
    @SuppressWarnings("rawtypes")
    public static Rekey getRekey(ColumnConfig cc) {
        return (cc.getAction() == Action.REKEY) ? (Rekey)cc.getConfig() : null;
    }

    /**
     * Return true if the given policy includes the crypto operation.
     * 
     * @param policy The policy information
     * @return True if the policy is null or has at least one encrypt/decrypt instance.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean hasCryptoOp(PolicyInfo policy) {
        // A null policy answers true, the same as a policy that uses the operation.
        if (policy == null) {
            return true;
        }

        boolean hasEncryption = false;

        List<TableConfig> tables = (List<TableConfig>)policy.getTables();
        if (tables != null) {
            for (TableConfig table : tables) {

                if (table.getColumns() != null) {

                    for (ColumnConfig<AbstractActionConfig> cc : table.getColumns()) {

                        if (cc != null) {
                            if ((cc.getAction() == Action.ENCRYPT) || (cc.getAction() == Action.DECRYPT)) {
                                hasEncryption = true;
                                // This break leaves only the column loop. Later tables are still
                                // scanned, but the result can no longer go back to false.
                                break;
                            } else if (cc.getAction() == Action.REKEY) {
                                // A rekey column is expected to hold two configurations, and
                                // either one encrypting or decrypting counts. A null first entry
                                // skips the column; a missing second one is left to validation.
                                AbstractActionConfig config = cc.getConfig().get(0);
                                AbstractActionConfig config2 = cc.getConfig().size() > 1 ? cc.getConfig().get(1) : null;

                                if (config == null) {
                                    continue;
                                }

                                if ((config.getAction() == Action.ENCRYPT) || (config.getAction() == Action.DECRYPT)
                                        || (config2 != null && ((config2.getAction() == Action.ENCRYPT) || (config2.getAction() == Action.DECRYPT)))) {
                                    hasEncryption = true;
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }

        return hasEncryption;
    }

    /**
     * Return true if the given policy includes at least one tokenization operation.
     * 
     * @param policy The policy information
     * @return True if the policy has at least one tokenization instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean hasTokenizationOp(PolicyInfo policy) {
        if (policy == null) {
            return true;
        }

        boolean hasTokenizationOp = false;

        List<TableConfig> tables = (List<TableConfig>)policy.getTables();
        if (tables != null) {
            for (TableConfig table : tables) {

                // Null tables are skipped here and null columns below.
                if (table == null) {
                    continue;
                }

                if (table.getColumns() != null) {

                    for (ColumnConfig<AbstractActionConfig> cc : table.getColumns()) {

                        if (cc != null) {
                            if (cc.getAction() == Action.TOKENIZE) {
                                hasTokenizationOp = true;
                                break;
                            } else if (cc.getAction() == Action.REKEY) {
                                // A rekey column is expected to hold two configurations, and
                                // either one tokenizing counts.
                                AbstractActionConfig config1 = cc.getConfig().get(0);
                                AbstractActionConfig config2 = cc.getConfig().get(1);
                                if ((config1.getAction() == Action.TOKENIZE) || (config2.getAction() == Action.TOKENIZE)) {
                                    hasTokenizationOp = true;
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }

        return hasTokenizationOp;
    }

    /**
     * Return true if the given policy includes at least one detokenization operation.
     * 
     * @param policy The policy information
     * @return True if the policy has at least one detokenization instance.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean hasDetokenizationOp(PolicyInfo policy) {
        if (policy == null) {
            return true;
        }

        boolean hasDetokenizationOp = false;

        List<TableConfig> tables = (List<TableConfig>)policy.getTables();
        if (tables != null) {
            for (TableConfig table : tables) {

                // Unlike the two checks above, this one expects no null table or column entries.
                if (table.getColumns() != null) {

                    for (ColumnConfig<AbstractActionConfig> cc : table.getColumns()) {

                        if (cc.getAction() == Action.DETOKENIZE) {
                            hasDetokenizationOp = true;
                            break;
                        } else if (cc.getAction() == Action.REKEY) {
                            // A rekey column must hold two configurations here as well, and either
                            // one detokenizing counts.
                            AbstractActionConfig config1 = cc.getConfig().get(0);
                            AbstractActionConfig config2 = cc.getConfig().get(1);
                            if ((config1.getAction() == Action.DETOKENIZE) || (config2.getAction() == Action.DETOKENIZE)) {
                                hasDetokenizationOp = true;
                                break;
                            }
                        }
                    }

                }
            }
        }

        return hasDetokenizationOp;
    }

    /**
     * If the destination information does not contain all the fields, set them from the source information.
     * If the column count in the source file is 1, destination file column count is set to 1.
     * Assumed the same type of encoding as source.
     * 
     * @param dataDestination The destination information
     * @param dataSource The source information
     */
    public static void autofillDestinationInfo(AbstractDataInfo dataDestination, AbstractDataInfo dataSource) {

        // If either argument is null, neither object is changed.
        if ((dataDestination != null) && (dataSource != null)) {
            if ((dataDestination instanceof AbstractFileInfo) && (dataSource instanceof AbstractFileInfo)) {
                AbstractFileInfo fileDestination = (AbstractFileInfo)dataDestination;
                AbstractFileInfo fileSource = (AbstractFileInfo)dataSource;
                // A column count below 1 is treated as unset.
                if (fileDestination.getColumnCount() < 1) {
                    fileDestination.setColumnCount(fileSource.getColumnCount());
                }

                // The source encoding is defaulted to UTF-8 first, on the source object itself.
                // The destination then copies UTF-8 rather than an empty value.
                if (StringUtils.isEmpty(fileSource.getEncoding())) {
                    fileSource.setEncoding(StandardCharsets.UTF_8.name());
                }
                if (StringUtils.isEmpty(fileDestination.getEncoding())) {
                    fileDestination.setEncoding(fileSource.getEncoding());
                }
                if (StringUtils.isEmpty(fileDestination.getFilepath())) {
                    fileDestination.setFilepath(fileSource.getFilepath());
                }
                // A single-column source forces the destination to one column, even when the
                // destination already had its own count.
                if (fileSource.getColumnCount() == 1) {
                    fileDestination.setColumnCount(fileSource.getColumnCount());
                }
                // The header flag is nullable and only null means unset, so an explicit false on
                // the destination is kept.
                if (fileDestination.hasHeaderRow() == null) {
                    fileDestination.setHasHeaderRow(fileSource.hasHeaderRow());
                }

            }

            // These type checks are not exclusive with the one above, so a type matching both gets
            // both sets of defaults.
            if ((dataDestination instanceof FileDataInfo) && (dataSource instanceof FileDataInfo)) {
                FileDataInfo fileDestination = (FileDataInfo)dataDestination;
                FileDataInfo fileSource = (FileDataInfo)dataSource;
                if (StringUtils.isEmpty(fileDestination.getDelimiter())) {
                    fileDestination.setDelimiter(fileSource.getDelimiter());
                }

                if (StringUtils.isEmpty(fileDestination.getQualifier())) {
                    fileDestination.setQualifier(fileSource.getQualifier());
                }
            }

            if ((dataDestination instanceof FixedLengthRecordFileInfo) && (dataSource instanceof FixedLengthRecordFileInfo)) {
                FixedLengthRecordFileInfo fixedFileDestination = (FixedLengthRecordFileInfo)dataDestination;
                FixedLengthRecordFileInfo fixedFileSource = (FixedLengthRecordFileInfo)dataSource;
                if (fixedFileDestination.getColumnPositionInfo() == null) {
                    fixedFileDestination.setColumnPositionInfo(fixedFileSource.getColumnPositionInfo());
                }

                // A record length below 1 is treated as unset.
                if (fixedFileDestination.getRecordLength() < 1) {
                    fixedFileDestination.setRecordLength(fixedFileSource.getRecordLength());
                }

                // Unlike the other fields, the line separator flag is always overwritten from the
                // source.
                fixedFileDestination.setLineSeparator(fixedFileSource.hasLineSeparator());        		
            }
        }
    }
    
    /**
     * Encodes the lower 12 bits of the policy version as a 3-byte hex string,
     * with 0x20 in the first byte.
     * 
     * @param policyVersion The policy version
     * @return The encoded hex string
     */
    public static String getPolicyVersionInHex(int policyVersion) {
        // Only 12 bits are kept, so 4101 (0x1005) and 5 both encode to "200050". Version 0x123
        // gives bytes 20 12 30, which becomes "201230".
        int ID_MASK = 0x00000FFF;
        byte[] result = new byte[3];
        // The fixed leading byte 0x20 is non-zero and below 0x80. Decoding relies on this to get
        // exactly three bytes back from BigInteger.
        result[0] |= 0x20;
        final int tmp = policyVersion & ID_MASK;
        result[1] = (byte) ((tmp & 0x00000FF0) >> 4);
        result[2] = (byte) ((tmp & 0x0F) << 4);
        String hex = "";
        for(byte b : result) {
        	hex += String.format("%02X", b);
        }
        return hex;
    }
    
    /**
     * Decodes a hex string produced by getPolicyVersionInHex back to the policy version.
     * 
     * @param policyVersion The encoded hex string
     * @return The policy version
     */
    public static int decodePolicyVersionInHexToInteger(String policyVersion) {
    	// Expects the six-digit form. "201230" parses to 0x201230, and toByteArray gives [0x20,
    	// 0x12, 0x30] with no extra sign byte and no dropped leading byte.
    	int val = Integer.parseInt(policyVersion, 16);
    	BigInteger big = BigInteger.valueOf(val);
        byte [] ans = big.toByteArray();
		// Masking after each shift cancels sign extension of bytes at 0x80 and above. For example,
		// (0x12 << 4) | (0x30 >> 4) = 0x123.
		return (ans[1] << 4 & 0x00000FF0) | (ans[2] >> 4 & 0x0F);
    }
}
