/*
 * Holds one shared Jackson ObjectMapper, configured for lenient reading and field-based output,
 * and wraps it in helpers that convert objects to and from JSON strings and files. Most helpers
 * rethrow Jackson and I/O failures as VbtException, while the string-path reader lets IOException
 * through. The string-path writer moves any previous file aside to a derived name before writing;
 * the File writer does not.
 */
package com.pelvofen.bdt.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtil {
    private final static Logger logger = LoggerFactory.getLogger(JsonUtil.class);
    private JsonUtil() {
    }

    /**
     * ISO-8601 date-time with milliseconds and offset, printed in UTC.
     */
    public final static DateTimeFormatter ISO_DATETIME_FORMATTER = ISODateTimeFormat
            .dateTime().withZoneUTC();

    /**
     * Built once at class load and shared by every helper.
     */
    private final static ObjectMapper objectMapper = createObjectMapper();

    private static ObjectMapper createObjectMapper() {
        // Reading ignores unknown properties and accepts comments and unescaped control
        // characters; writing indents, allows empty beans, and prints dates as text instead of
        // timestamps.
        ObjectMapper mapper = new ObjectMapper()
                .findAndRegisterModules()
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(SerializationFeature.INDENT_OUTPUT, true)
                .configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false)
                        .configure(
                                JsonParser.Feature.ALLOW_COMMENTS,
                                true)
                                .configure(
                                        SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                                        false)
                                        .configure(
                                                com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS,
                                                true)
                                                .registerModule(new JodaModule());

        // Turns off all auto-detection, then makes fields of any visibility visible, so JSON
        // follows fields and ignores getters and setters.
        mapper.setVisibility(mapper.getVisibilityChecker()
                .with(JsonAutoDetect.Visibility.NONE)
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
        // Null fields are left out of the output rather than written as null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public static String toJson(final Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException jpe) {
            throw new VbtException(jpe);
        }
    }

    public static <T> T fromJson(String str, Class<T> valueType) {
        try {
            return objectMapper.readValue(str, valueType);
        } catch (IOException ioe) {
            throw new VbtException(ioe);
        }
    }

    public static <T> T fromJsonFile(String filepath, Class<T> valueType)
            throws IOException {
        return objectMapper.readValue(new FileInputStream(filepath), valueType);
    }

    public static <T> T fromJsonFile(File file, Class<T> valueType) {
        try {
            return objectMapper.readValue(new FileInputStream(file), valueType);
        } catch (IOException ioe) {
            throw new VbtException(ioe);
        }
    }

    public static Object toJsonFile(final String filepath, final Object object, String copyright)
            throws Exception {

        final String json = toJson(object);
        final String content = StringUtils.isEmpty(copyright) ? json : copyright.concat("\n").concat(json);

        Path path = Paths.get(filepath);
        if (Files.exists(path)) {

            // make backup //
            Path targetPath = Paths.get(MiscUtil.appendTimestamp(filepath));
            // The existing file is moved aside first, so the write below starts a fresh file and
            // the old content survives.
            Files.move(path, targetPath);
        }

        // overwrite original file //
        Files.write(path, content.getBytes(StandardCharsets.UTF_8.name()), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);

        // Always returns null, so callers learn of failure only through exceptions.
        return null;
    }

    public static Object toJsonFile(File file, final Object object, String copyright)
            throws Exception {

        final String json = toJson(object);
        final String content = StringUtils.isEmpty(copyright) ? json : copyright.concat("\n").concat(json);

        // No backup here: an existing file is truncated and overwritten.
        Path path = file.toPath();
        // overwrite original file //
        Files.write(path, content.getBytes(StandardCharsets.UTF_8.name()), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);

        return null;
    }
}
