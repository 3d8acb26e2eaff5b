/*
 * Gathers static helpers that log validation and batch results, add a timestamp to file names,
 * split qualified table names and convert between strings and bytes in a chosen ByteEncoding.
 * Others pick default encodings for each Action and step through a set of BatchMarker values. The
 * only shared state is the logger and the two cached UTF-32 charsets, and no method needs another
 * to be called first.
 */
package com.pelvofen.bdt.util;

import com.pelvofen.bdt.batch.file.TextQualifierLineMapper;
import com.pelvofen.bdt.batch.listener.BatchMarker;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.transform.TransformationResult;
import com.pelvofen.bdt.validator.ValidatorResult;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class MiscUtil {
	
	/**
	 * StandardCharsets has no UTF-32 constants, so both charsets are looked up once, when the
	 * class loads. If either is missing, forName throws and the class fails to initialise.
	 */
	private static final Charset UTF_32LE = Charset.forName("UTF-32LE");
	private static final Charset UTF_32BE = Charset.forName("UTF-32BE");
	
	private static final Logger logger = LoggerFactory.getLogger(MiscUtil.class);

	/******************** VALIDATION ********************/
	public static void printValidationResult(ValidatorResult result) {
		// A null result, a null error map and an empty map all fall through to the success
		// message.
		if (result != null && result.getErrors() != null && result.getErrors().size() >= 1) {
			logger.error("Validation errors: ");
			Map<String, String> errors = result.getErrors();
			for (Map.Entry<String, String> entry : errors.entrySet()) {
				logger.error(entry.getValue());
			}
		} else {
			logger.info("Validation successful. No errors found.");
		}
	}

	/**
	 * Synchronised on the class so that the five lines of one summary are not interleaved with
	 * another thread's summary. The result must not be null.
	 */
	public synchronized static void printBatchSummary(int batchId, TransformationResult result) {
		logger.info("-------------------------Batch Summary----------------------");
		logger.info("Success count: {}", result.getSuccessCount());
		logger.info("Error count: {}", result.getErrorCount());
		logger.info("Total records processed: {}", result.getProcessedCount());
		logger.info("------------------------------------------------------------");

		
	}

	public static String appendTimestamp(String filename) {

		if(filename != null) {

			String timestamp = DateUtil.format(new Date(), "yyyy-MM-dd.HH.mm.ss");

			// The last dot marks the extension, so "a.b.csv" becomes "a.b-" plus the timestamp
			// plus ".csv", and "report", which has no dot, becomes "report-" plus the timestamp.
			int index = filename.lastIndexOf(".");
			if(index == -1) { 
				// There is no extension
				return filename.concat(MessageCodes.SEPARATOR).concat(timestamp);
			}

			return filename.substring(0, index)
					.concat(MessageCodes.SEPARATOR).concat(timestamp)
					.concat(".").concat(filename.substring(index + 1, filename.length()));

		}

		return filename;
	}

	public static void printList(List<String> data) {

		// A null list throws IllegalArgumentException. The lines go to standard output, not to the
		// logger.
		Assert.notNull(data, "");

		for(String line: data) {
			System.out.println(line);
		}
	}

	public static String extractTablename(String qualifiedTablename, String qualifier) {

		// This accepts "table" or "schema.table". Three or more parts, e.g. "db.schema.table",
		// throw; a null name (an in-place table has no destination) gives null.
		TextQualifierLineMapper mapper = new TextQualifierLineMapper(".", 0, null, qualifier);
		String parts[] = mapper.split(qualifiedTablename );
		if(parts == null) {
			return null;
		} else if(parts.length == 1) {
			return parts[0];
		} else if(parts.length == 2){
			return parts[1];
		} else {
			// Invalid table name. Throw error.
			throw new VbtException("Invalid table name");
		}
	}

	/**
	 * Only a two-part name yields a schema. One part, three or more parts, or a null split all
	 * give null here, instead of the exception extractTablename throws for three parts.
	 */
	public static String extractSchemaName(String qualifiedTablename, String qualifier) {

		TextQualifierLineMapper mapper = new TextQualifierLineMapper(".", 0, null, qualifier);
		String parts[] = mapper.split(qualifiedTablename );

		if(parts != null && parts.length == 2){
			return parts[0];
		} else{
			return null;
		}
	}

	public static byte[] parseHexBinary(String lexicalXSDHexBinary) {
		return DatatypeConverter.parseHexBinary(lexicalXSDHexBinary);
	}

	/**
	 * Decodes the hex, then zero-pads or truncates to exactly length bytes: "0A0B" with length 4
	 * gives 0A 0B 00 00, and with length 1 gives 0A.
	 */
	public static byte[] parseHexBinary(String lexicalXSDHexBinary, int length) {

		if(lexicalXSDHexBinary == null){
			return null;
		}

		byte[] target = new byte[length];
		byte[] src = DatatypeConverter.parseHexBinary(lexicalXSDHexBinary);
		int copylen = Math.min(length, (src == null) ? 0 : src.length);
		System.arraycopy(src, 0, target, 0, copylen);
		return target;
	}

	public static byte[] getBytes(String lexicalXSDString, int length) {

		if(lexicalXSDString == null){
			return null;
		}

		byte[] target = new byte[length];
		// Uses the platform default charset, so the bytes can differ between machines. Padding and
		// truncation work as in parseHexBinary.
		byte[] src = lexicalXSDString.getBytes();
		int copylen = Math.min(length, (src == null) ? 0 : src.length);
		System.arraycopy(src, 0, target, 0, copylen);
		return target;
	}

	/**
	 * A string of only whitespace counts as empty. Any other type, including maps and arrays other
	 * than byte[], is never empty.
	 */
	public static boolean isEmpty(Object data) {

		if(data == null) {
			return true;
		}

		if(data instanceof byte[]) {
			return ((byte[]) data).length == 0;
		}

		if(data instanceof String) {
			return StringUtils.isBlank((String) data);
		}

		if(data instanceof Collection<?>) {
			return ((Collection<?>) data).size() == 0;
		}
		return false;
	}


	public static byte[] getBytes(String data, ByteEncoding format) {

		if(data == null) {
			return null;
		}

		byte[] result = null;
		// A null format makes the switch throw NullPointerException. A format without a case here,
		// such as BASE2, returns null. For example, "4869" as BASE16 gives the two bytes 48 69.
		switch(format) {
		case BASE16:
			result = DatatypeConverter.parseHexBinary(data);
			break;
		case BASE64:
			result = DatatypeConverter.parseBase64Binary(data);
			break;
		case UTF8:
			result = data.getBytes(StandardCharsets.UTF_8);
			break;
		case UTF16BE:
			result = data.getBytes(StandardCharsets.UTF_16BE);
			break;
		case UTF16LE:
			result = data.getBytes(StandardCharsets.UTF_16LE);
			break;
		case UTF32BE:
			result = data.getBytes(UTF_32BE);
			break;
		case UTF32LE:
			result = data.getBytes(UTF_32LE);
			break;
		default:
			break;
		}
		
		return result;
	}
	
	public static byte[] parseBytes(byte[] data, ByteEncoding format) {

		if(data == null) {
			return null;
		}

		// The input bytes are read as encoded text, and for BASE16 as UTF-8 hex digits. Because
		// result starts as the input, every format except BASE16 and BASE64 returns the same array
		// instance, not a copy.
		byte[] result = data;

		switch(format) {
		case BASE16:
			String base16 = new String(data, StandardCharsets.UTF_8);
			result = DatatypeConverter.parseHexBinary(base16);
			break;
		case BASE64:
			result = Base64.decodeBase64(data);
			break;
		case BASE2:
			result = data;
			break;
		default:
			break;
		}

		return result;
	}
	
	public static String getString(byte[] data, ByteEncoding format) {

		if(data == null) {
			return null;
		}

		// Unlike getBytes, a format with no case returns an empty string rather than null. BASE16
		// output is upper-case hex.
		String result = "";
		switch(format) {
		case BASE16:
			result = DatatypeConverter.printHexBinary(data);
			break;
		case BASE64:
			result = DatatypeConverter.printBase64Binary(data);
			break;
		case UTF8:
			result = new String(data, StandardCharsets.UTF_8);
			break;
		case UTF16BE:
			result = new String(data, StandardCharsets.UTF_16BE);
			break;
		case UTF16LE:
			result = new String(data, StandardCharsets.UTF_16LE);
			break;
		case UTF32BE:
			result = new String(data, UTF_32BE);
			break;
		case UTF32LE:
			result = new String(data, UTF_32LE);
			break;
		default:
			break;
		}
		
		return result;
	}

	/**
	 * The defaults pair up: ENCRYPT reads UTF-8 and writes Base64, and DECRYPT reads Base64 and
	 * writes UTF-8, so encrypted output can be fed straight back to decryption. Any other action,
	 * or null, uses UTF-8.
	 */
	public static ByteEncoding getDefaultInputEncoding(Action action) {

		ByteEncoding inputEncoding = null;
		
		if(action == Action.DECRYPT) {
			inputEncoding = ByteEncoding.BASE64;
		} else {
			inputEncoding = ByteEncoding.UTF8;
		}

		return inputEncoding;
	}

	public static ByteEncoding getDefaultOutputEncoding(Action action) {
		
		ByteEncoding outputEncoding = null;
		
		if(action == Action.ENCRYPT) {
			outputEncoding = ByteEncoding.BASE64;
		} else {
			outputEncoding = ByteEncoding.UTF8;
		}
		
		return outputEncoding;
	}
	
	public static BatchMarker getFirst(Set<BatchMarker> markers) {
		
		if(!isEmpty(markers)) {
			// A sorted set returns its lowest marker by its comparator. Any other set returns
			// whatever its iterator yields first, and the loop below always returns on its first
			// pass.
			if(markers instanceof ConcurrentSkipListSet) {
				return ((ConcurrentSkipListSet<BatchMarker>)markers).first();
			}
			
			if(markers instanceof TreeSet) {
				return ((TreeSet<BatchMarker>)markers).first();
			}
			
			Iterator<BatchMarker> iter = markers.iterator();
			while (iter.hasNext()) {
				return iter.next();
			}
		}
		
		return null;
	}
	
	/**
	 * For sorted sets the result is the lowest marker strictly above currentMarker, which need not
	 * itself be in the set. For other sets currentMarker is matched by identity, so it must be the
	 * very instance taken from the set. A missing or last marker, or a null set, gives null.
	 */
	public static BatchMarker getNext(Set<BatchMarker> markers, BatchMarker currentMarker) {
		
		if(markers instanceof ConcurrentSkipListSet) {
			return ((ConcurrentSkipListSet<BatchMarker>)markers).higher(currentMarker);
		}

		if(markers instanceof TreeSet) {
			return ((TreeSet<BatchMarker>)markers).higher(currentMarker);
		}
		
		if(markers != null) {
			Iterator<BatchMarker> iter = markers.iterator();
			while (iter.hasNext()) {
				BatchMarker marker = iter.next();
				if(marker == currentMarker) {
					if(iter.hasNext()) {
						return iter.next();
					}
				}
			}
		}
		
		return null;
	}
}
