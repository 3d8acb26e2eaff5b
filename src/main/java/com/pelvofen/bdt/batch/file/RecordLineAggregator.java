/*
 * Writes records as delimited text. Each RecordItem's field values are serialized, escaped and
 * joined by the delimiter, and other objects are written by toString. Records are separated by the
 * system line separator, with none after the last. The defaults are comma and double quote.
 */
package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.item.file.transform.ExtractorLineAggregator;

public class RecordLineAggregator<T> extends ExtractorLineAggregator<T> {

    private String delimiter = ",";
    private String qualifier = "\"";

    public RecordLineAggregator(String delimiter, String qualifier) {
        this.delimiter = delimiter;
        this.qualifier = qualifier;
    }

    public RecordLineAggregator() {}

    public String getDelimiter() {
        return delimiter;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    protected String doAggregate(Object[] records) {
        final String delimiter = getDelimiter();
        final String qualifier = getQualifier();
        String value = "";
        for (Object record : records) {
            if (record instanceof RecordItem) {
                RecordItem recordItem = (RecordItem) record;
                Collection<Object> fields = recordItem.getFields().values();

                for (Object f : fields) {
                    String field = "";
                    // A null field is written as an empty string, so it still takes a slot between
                    // delimiters.
                    if (f != null) {


                        if (f instanceof Blob) {
                            Blob blob = (Blob) f;
                            try {
                                // Blob bytes are written as Base64 text.
                                field = Base64.encodeBase64String(IOUtils.toByteArray(blob.getBinaryStream()));
                            } catch (IOException | SQLException e) {
                                throw new VbtException("Error while serializing blob value", e);
                            }
                        } else if (f instanceof Clob) {
                            Clob clob = (Clob) f;

                            try {
                                // Clob positions are 1-based, so this reads the whole text.
                                field = clob.getSubString(1, (int) clob.length());
                            } catch (SQLException e) {
                                throw new VbtException("Error while serializing clob value", e);
                            }

                        } else {
                            field = f.toString();
                        }
                    }

                    // The field passes through StringUtil.escapeBackslash first, then escapeString
                    // for the delimiter and then for the qualifier, so each later step works on
                    // the output of the earlier one.
                    field = StringUtil.escapeBackslash(field);
                    field = StringUtil.escapeString(field, delimiter);
                    field = StringUtil.escapeString(field, qualifier);
                    value = value.concat(field).concat(delimiter);
                }
                // Each field was followed by a delimiter, so the trailing one is removed: fields a
                // and b give "a,b".
                value = StringUtils.removeEnd(value.toString(), delimiter);
            } else {
                value = value.concat(record.toString());
            }
            // Example: records with fields (a, b) and (c) give "a,b", separator, "c", separator;
            // the final separator is removed after the loop.
            value = value.concat(System.lineSeparator());
        }

        // Removing last line separator char from end of the value
        value = StringUtils.removeEnd(value.toString(), System.lineSeparator());
        return value;
    }

}
