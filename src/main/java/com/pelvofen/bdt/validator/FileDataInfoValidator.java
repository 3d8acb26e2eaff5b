/*
 * Validates the file side of a data policy. Each format-specific validate overload first runs the
 * shared AbstractFileInfo checks: encoding, and for SOURCE repositories the column count and
 * whether the input file is readable inside the configured input directory. The delimited overload
 * then checks delimiter and qualifier, and the fixed-length overload checks record length and
 * column positions. Errors are collected, not thrown, so one call reports every problem it finds.
 */
package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.config.ConfigService;
import com.pelvofen.bdt.data.DataRepositoryType;
import com.pelvofen.bdt.dto.policy.data.AbstractFileInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * validate File Data Info.
 */
@Service
public class FileDataInfoValidator {
    /**
     * Supplies the input directory for source files. When it is null, the directory is empty and
     * the path is resolved against the working directory.
     */
    @Autowired
    private ConfigService configService;

    // Pattern of valid delimiters
    public final static String valid_delimiter = "^[ ,|/_:;\\t]$";
    // Pattern of valid qualifiers
    public final static String valid_qualifier = "^[\"'|/@#%&]?$";

    /**
     * The file is resolved as directoryPath plus filename. Paths.get with an empty first part
     * yields just the filename, a relative path. Both existence and readability are required, so
     * an existing but unreadable file fails.
     */
    public ValidatorResult validateInputFile(String filename, String directoryPath) {
        ValidatorResult result = new ValidatorResult();
        if (StringUtils.isEmpty(filename)) {
            result.put("Input file name is empty", true);
        } else {
            Path file = Paths.get(directoryPath, filename);
            if (!Files.exists(file) || !Files.isReadable(file)){
                result.put("Input file doesn't exist or is not readable. " + file, true);
            }
        }

        return result;
    }

    private ValidatorResult validateOutputFile(String filename, String directoryPath) {
        ValidatorResult result = new ValidatorResult();
        if (StringUtils.isEmpty(filename)) {
            result.put("Output file name is empty.", true);
        } else {
            Path dir = Paths.get(directoryPath);
            if (Files.exists(dir) ){
                Path file = Paths.get(directoryPath, filename);
                if (Files.exists(file)) {
                    result.put("Output file already exists at path " + file, true);
                }
            } else {
                result.put("Output directory does not exists.", true);
            }
        }

        return result;
    }

    // The delimiter must be a single printable ASCII character or tab
    private boolean validateDelimiter(String value) {
        return validateAscii(value);
    }

    /**
     * Accepts exactly one UTF-16 char with code 9 or 32 to 126, except 92. For example "," (44)
     * and a tab (9) pass, while "\\" (92), "é" (233) and two-character strings such as ",," fail.
     */
    private boolean validateAscii(String value) {
        if (value.length() != 1) {
            return false;
        }
        // Tab is allowed; other control characters, non-ASCII and backslash are not
        int codePoint = value.codePointAt(0);
        if (codePoint != '\t' && (codePoint <= 31 || codePoint >= 127 || codePoint == '\\')) {
            return false;
        }

        return true;
    }

    // The qualifier must be a single printable ASCII character or tab
    private boolean validateQualifier(String value) {
        return validateAscii(value);
    }

    /**
     * A delimiter is required: empty gives VAL-1009 with an empty value, and invalid gives
     * VAL-1009 with the value. A qualifier is optional, but if present it must pass the same
     * character test and differ from the delimiter. A qualifier equal to the delimiter gives
     * VAL-1035.
     */
    public ValidatorResult validate(FileDataInfo dataInfo, DataRepositoryType type) {
        ValidatorResult result = new ValidatorResult();

        result.putAll(validate((AbstractFileInfo) dataInfo, type));

        if (StringUtils.isEmpty(dataInfo.getDelimiter())) {
            result.put("VAL-1009", new Object[]{""});
        } else if (!validateDelimiter(dataInfo.getDelimiter())) {
            result.put("VAL-1009", new Object[]{dataInfo.getDelimiter()});
        }

        if (StringUtils.isNotEmpty(dataInfo.getQualifier())) {
            if (!validateQualifier(dataInfo.getQualifier())) {
                result.put("VAL-1034", new Object[]{dataInfo.getQualifier()});
            } else {
                if (dataInfo.getQualifier().equals(dataInfo.getDelimiter())) {
                    result.put("VAL-1035");
                }
            }
        }

        return result;
    }

    public ValidatorResult validate(FixedLengthRecordFileInfo dataInfo, DataRepositoryType type) {
        ValidatorResult result = new ValidatorResult();

        result.putAll(validate((AbstractFileInfo) dataInfo, type));

        // A length of 0 or less is an error, and a length of 1 passes. Column positions must be
        // present, and their count must equal the column count. For example, columnCount 3 with
        // two positions is a mismatch.
        if (dataInfo.getRecordLength() < 1) {
            result.put("Record length must be greater than 1.", true);
        }

        if (dataInfo.getColumnPositionInfo() == null || dataInfo.getColumnPositionInfo().size() < 1){
            result.put("Column positions not specified or is empty.", true);
        }
        else{
            if (dataInfo.getColumnCount() != dataInfo.getColumnPositionInfo().size()){
                result.put("Column positions list size and column count do not match.", true);
            }
        }
        return result;
    }

    public ValidatorResult validate(AbstractFileInfo fileInfo, DataRepositoryType type) {
        ValidatorResult result = new ValidatorResult();

        if (!validateEncoding(fileInfo.getEncoding())) {
            result.put("Character encoding '" + fileInfo.getEncoding() + "' not supported.", true);
        }

        // Column count and input-file checks apply only to SOURCE repositories. Any other type
        // gets the encoding check alone.
        if (type == DataRepositoryType.SOURCE) {
            if (fileInfo.getColumnCount() < 1) {
                result.put("Column count value must be greater than 0.", true);
            }

            String parent = configService == null ? "" : configService.getConfig().getInputDirectory();
            result.putAll(validateInputFile(fileInfo.getFilepath(), parent));
        }

        return result;
    }

    /**
     * An empty encoding is accepted. A syntactically illegal name, for which Charset.isSupported
     * throws IllegalCharsetNameException, counts as not supported.
     */
    private boolean validateEncoding(String encoding) {
        if (StringUtils.isEmpty(encoding)) {
            return true;
        } else {
            try {
                return Charset.isSupported(encoding);
            } catch (IllegalCharsetNameException e) {
                return false;
            }
        }
    }

    public static void main(String[] args){
        // The literal is a backslash followed by t, so it prints 2. It is not the one-character
        // tab that validateAscii accepts.
        String c = "\\t";
        System.out.println(c.length());
    }

}
