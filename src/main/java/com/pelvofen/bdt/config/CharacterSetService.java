/*
 * Static lookup that turns a named charset from the config's character-set list into a string of
 * distinct characters, expanding each hex range with expandCharsetRange. setConfigService must run
 * before getCharset, which reads the config through it. Found results are kept in a static map
 * shared by all callers.
 */
package com.pelvofen.bdt.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterSetService {

    private static ConfigService configService; 


    public static void setConfigService(ConfigService configService) {
        CharacterSetService.configService = configService;
    }

    /**
     * Caches found charsets only. A name that is not found is never stored, so each later call for
     * it scans the list again and returns "".
     */
    private static Map<String, String> charsetMap = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(CharacterSetService.class);
    
    /**
     * @param charsetname name of charset in config file
     * @return String value of charset range
     */
    public static String getCharset(String charsetname) {
        String charset = charsetMap.get(charsetname);
        if (charset == null) {
            charset = "";
            List<Map<String, List>> charsetList = configService.getConfig().getCharacterSets();
            if (charsetList != null) {
                Set<String> characterSet = new LinkedHashSet<>();
                // Only the first list entry that defines the name is used, and the break ends the
                // scan. The LinkedHashSet drops repeated characters and keeps first-seen order, so
                // ranges "41-43" and "42-44" give "ABCD".
                for (int i = 0; i < charsetList.size(); i++) {
                    if (charsetList.get(i).get(charsetname) != null) {
                        List<String> charsetRange = charsetList.get(i).get(charsetname);
                        
                        for (String range : charsetRange) {
                            characterSet.addAll(Arrays.asList(expandCharsetRange(range).split("")));
                        }
                        
                        charset = String.join("", characterSet);
                        charsetMap.put(charsetname, charset);
                        break;
                    }
                }
            } 
            if (StringUtils.isEmpty(charset)) {
                logger.warn("Charset name '" + charsetname + "' not found in config file.");
            }
            return charset;
        } else {
            return charset;
        }
    }

    /**
     * Expands a hexadecimal code point range such as "41-5A" into the characters it covers.
     */
    public static String expandCharsetRange(String range) {
        // Expects "start-end" in hex. For "30-39" this parses to 48 and 57 and fills a 10-char
        // array with "0123456789". Each code point is cast to a single char.
        String[] tokens = range.split("-");
        int start = Integer.parseInt(tokens[0], 16);
        int end = Integer.parseInt(tokens[1], 16);

        char charset[] = new char[end - start + 1];
        int j = 0;
        for (int i = start; i <= end; i++) {
            charset[j] = (char) i;
            j++;
        }
        return new String(charset);
    }
}
