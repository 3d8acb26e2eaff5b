/*
 * Turns a parsed JSON policy document into a PolicyInfo graph of data-source, table, column and
 * action-config objects. convertFunction reads the root's scalar fields and hands the "source",
 * "destination", "fpemode" and "tables" subtrees to private builders, and getTablesInfo descends
 * further through getAction, getActionConfig and getDataSubset. Every scalar read goes through
 * getFieldValue, which maps string, number and boolean nodes to Java values and turns anything
 * else into null; each enum lookup matches its text case-insensitively. Apart from the logger and
 * the public static convertFunction field the class holds no state, so the builders can run in any
 * order.
 */
package com.pelvofen.bdt.centralconfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.dto.policy.FPEMode;
import com.pelvofen.bdt.dto.policy.FpeInfo;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.Tokenization;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.ColumnPositionInfo;
import com.pelvofen.bdt.dto.policy.data.Db2DataInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.dto.policy.data.HanaDataInfo;
import com.pelvofen.bdt.dto.policy.data.MySqlDataInfo;
import com.pelvofen.bdt.dto.policy.data.OracleDataInfo;
import com.pelvofen.bdt.dto.policy.data.SqlServerDataInfo;
import com.pelvofen.bdt.vae.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * All parsing is static and reached through convertFunction. Every lookup tolerates missing input
 * by logging and returning null, so callers must expect nulls at each level of the result.
 */
@Component
public class ConvertObject {

  private static final Logger logger = LoggerFactory.getLogger(ConvertObject.class);
  /**
   * Applying the function to a null node throws NullPointerException at the first get call. A node
   * that lacks a field yields null or the default for that field instead.
   */
  public static Function<JsonNode, PolicyInfo> convertFunction = new Function<JsonNode, PolicyInfo>() {


      @Override
      public PolicyInfo apply(JsonNode jsonnode) {
        // Source and destination use the same builder, so either is null when its object is
        // absent, has no "type" string, or names an unknown type.
        AbstractDataInfo source = getDataInfoObject(jsonnode.get("source"));

        AbstractDataInfo dest = getDataInfoObject(jsonnode.get("destination"));

        JsonNode fpeModeNode = jsonnode.get("fpemode");
        // An absent "fpemode" and an unrecognised one both end as a null FPEMode with a warning. A
        // JSON null value arrives as the text "null" and is rejected the same way.
        FPEMode fpeMode = getFpeMode(fpeModeNode == null ? null : fpeModeNode.asText());

        // Null here means the tables section was missing or some table lacked "columns".
        List<TableConfig> tables = getTablesInfo(jsonnode.get("tables"));
        // Each Boolean field defaults to false when it is absent, a JSON null, an array or an
        // object. A string or number in its place fails the Boolean cast with ClassCastException.
        return new PolicyInfo<>(
            (String)getFieldValue("id", jsonnode),
            (String)getFieldValue("name", jsonnode),
            (String)getFieldValue("description", jsonnode),
            Optional.ofNullable((Boolean)getFieldValue("case_sensitive", jsonnode)).orElse(new Boolean(false)),
            Optional.ofNullable((Boolean)getFieldValue("trimSpaces", jsonnode)).orElse(new Boolean(false)),
            Optional.ofNullable((Boolean)getFieldValue("enableHexLiteral", jsonnode)).orElse(new Boolean(false)),
            source,
            dest,
            fpeMode,
            tables,
            false, 
            false, 
            Optional.ofNullable((Boolean)getFieldValue("in_place_update", jsonnode)).orElse(new Boolean(false)),
            Optional.ofNullable((Boolean)getFieldValue("create_bad_record_file", jsonnode)).orElse(new Boolean(false)));

      }
    };

  /**
   * Accepts only "ASCII" and "UTF" in any letter case: "utf" gives FPEMode.UTF, while "UTF8" gives
   * null.
   */
  private static FPEMode getFpeMode(String mode) {
    if(mode == null) {
      logger.warn("Invalid FPE mode");
      return null;
    }
    if(mode.equalsIgnoreCase("ASCII"))
      return FPEMode.ASCII;
    else if(mode.equalsIgnoreCase("UTF"))
      return FPEMode.UTF;
    else {
      logger.warn("Invalid FPE mode");
      return null;
    }
  }

  /**
   * Picks the AbstractDataInfo subclass from the case-insensitive "type" field. File types read
   * file-layout fields and every other type reads the four connection fields; an unrecognised type
   * returns null after a warning.
   */
  private static AbstractDataInfo getDataInfoObject(JsonNode jsonNode) {
    if(jsonNode == null) {
      logger.debug("Empty Data Container.");
      return null;
    }
    AbstractDataInfo dataInfoObj = null;
    // A "type" that is a number or boolean fails this String cast with ClassCastException rather
    // than taking the null path.
    String type = (String)getFieldValue("type", jsonNode);
    if(type == null) {
      logger.debug("Invalid type value for data object");
      return null;
    }
    // Both file types share the path, column count, header, unescape and encoding fields read
    // next. Only CSV_FILE uses delimiter and qualifier, and only FIXED_LENGTH_FILE uses the
    // position list, record length and line separator.
    if(type.equalsIgnoreCase("CSV_FILE") || type.equalsIgnoreCase("FIXED_LENGTH_FILE")) {

      String inputFile = (String) getFieldValue("filepath", jsonNode);
      String delimiter = (String) getFieldValue("delimiter", jsonNode);
      String qualifier = (String) getFieldValue("qualifier", jsonNode);
      // An absent column_count becomes 0. A value too large for an int, e.g. 3000000000, comes
      // back as a Long, and the Integer cast throws ClassCastException.
      int columnCount = Optional.ofNullable((Integer)getFieldValue("column_count", jsonNode)).orElse(new Integer(0));
      // has_header_row stays null when absent; unescape_input, like line_separator below, defaults to false.
      Boolean hasHeaderRow = (Boolean) getFieldValue("has_header_row", jsonNode);
      boolean unescapeInput = Optional.ofNullable((Boolean) getFieldValue("unescape_input", jsonNode)).orElse(false);
      String encoding = (String) getFieldValue("encoding", jsonNode);

      if(type.equalsIgnoreCase("CSV_FILE")) {
        dataInfoObj = new FileDataInfo(
            inputFile,
            delimiter,
            qualifier,
            columnCount,
            hasHeaderRow,
            unescapeInput,
            encoding);
      }
      else {
        // Null when "column_position_info" is absent; the list is passed on unchecked.
        List<ColumnPositionInfo> columnPositionInfo = getColumnPositionInfo(jsonNode.get("column_position_info"));
        // record_length defaults to 0 when absent.
        int recordLength = Optional.ofNullable((Integer)getFieldValue("record_length", jsonNode)).orElse(new Integer(0));
        boolean lineSeparator = Optional.ofNullable((Boolean) getFieldValue("line_separator",jsonNode)).orElse(new Boolean(false));
        dataInfoObj = new FixedLengthRecordFileInfo(
            inputFile,
            columnCount,
            hasHeaderRow,
            unescapeInput,
            encoding,
            columnPositionInfo,
            recordLength,
            lineSeparator);
      }
    }
    else {
      // These four fields are read before the type is checked, so they are read even for an
      // unknown type, and any of them may be null.
      String connectionurl = (String) getFieldValue("connection_url", jsonNode);
      String username = (String) getFieldValue("username", jsonNode);
      String password = (String) getFieldValue("password", jsonNode);
      String driverclass = (String) getFieldValue("driverclass", jsonNode);
      // Matching is case-insensitive, so "mysql" and "MySQL" both select MySqlDataInfo.
      if(type.equalsIgnoreCase("MYSQL")) {
        dataInfoObj = new MySqlDataInfo(connectionurl, username, password, driverclass);
      }
      else if(type.equalsIgnoreCase("ORACLE")) {
        dataInfoObj = new OracleDataInfo(connectionurl, username, password, driverclass);
      }
      else if(type.equalsIgnoreCase("DB2")) {
        dataInfoObj = new Db2DataInfo(connectionurl, username, password, driverclass);
      }
      else if(type.equalsIgnoreCase("HANA")) {
        dataInfoObj = new HanaDataInfo(connectionurl, username, password, driverclass);
      }
      else if(type.equalsIgnoreCase("SQL_SERVER")) {
        dataInfoObj = new SqlServerDataInfo(connectionurl, username, password, driverclass);
      }
      else
        logger.warn("Falied to get " + type + "DataRepo. Valid values are [MYSQL , ORACLE , DB2, HANA, SQL_SERVER, CSV_FILE, FIXED_LENGTH_FILE]");
    }
    // Null here if the type matched none of the seven names.
    return dataInfoObj;
  }

  /**
   * Builds one ColumnPositionInfo per element, and any missing column, start or end becomes 0:
   * {"column": 2, "start": 10} yields (2, 10, 0). An empty array gives an empty list, while an
   * absent field gives null.
   */
  private static List<ColumnPositionInfo> getColumnPositionInfo(JsonNode columnInfoNodes) {
    if(columnInfoNodes ==  null) {
      logger.debug("Column_postion_info field is not found in data cantainer");
      return null;
    }
    List<ColumnPositionInfo> listColumnPositionInfo = new ArrayList<ColumnPositionInfo>();

    // Iterating a JsonNode visits array elements, or the field values when the node is an object.
    for(JsonNode columnInfoNode : columnInfoNodes) {

      int column = Optional.ofNullable((Integer)getFieldValue("column", columnInfoNode)).orElse(new Integer(0));
      int start = Optional.ofNullable((Integer)getFieldValue("start", columnInfoNode)).orElse(new Integer(0));
      int end = Optional.ofNullable((Integer)getFieldValue("end", columnInfoNode)).orElse(new Integer(0));
      listColumnPositionInfo.add(new ColumnPositionInfo(column, start, end));
    }
    return listColumnPositionInfo;
  }

  /**
   * Returns null for the whole policy, discarding tables already built, once the section or any
   * table's "columns" field is missing. Otherwise it returns one TableConfig per table element, in
   * input order.
   */
  private static List<TableConfig> getTablesInfo(JsonNode tables) {
    List<TableConfig> resultListTable = new ArrayList<>();
    if(tables == null) {
      logger.debug("Tables section missing from central policy");
      return null;
    }
    for(JsonNode table : tables) {
      if(table ==  null) {
        logger.debug("Empty table field value");
        return null;
      }
      JsonNode columns = table.get("columns");
      // A JSON null value here is a NullNode, not Java null, so it passes this check. The loop
      // below then visits nothing, and the table has no columns.
      if(columns == null) {
        logger.debug("Columns section missing from central policy");
        return null;
      }
      List<ColumnConfig<AbstractActionConfig>> resultListColumns = new ArrayList<ColumnConfig<AbstractActionConfig>>();
      for(JsonNode column : columns) {
        if(column == null) {
          logger.debug("Empty column filed value");
          return null;
        }
        // An absent or unknown action becomes null. Such a column is still walked for its configs
        // but is not added below.
        Action action = getAction((String)getFieldValue("action", column));
        JsonNode configs = column.get("config");
        // A column without a "config" field is dropped entirely, whatever its action.
        if(configs != null) {
          List<AbstractActionConfig> resultActionConfig = new ArrayList<>();
          for(JsonNode config : configs) {
            // Each entry is converted with the column's action, and an entry that fails to convert
            // is stored as null, so the list keeps one slot per entry.
            resultActionConfig.add(getActionConfig(config, action));
          }
          ColumnConfig<AbstractActionConfig> columnConfig = null;
              // Only columns with a recognised action reach the list. For an Action constant not
              // listed in the switch, columnConfig stays null and that null is added at the end of
              // this block.
              if(action != null) {
              switch(action) {
                case ENCRYPT:
                case DECRYPT:
                case REKEY:
                  // A column with a targetColName must also have srcColumnAction and
                  // targetColLength; a missing one makes get() return null and the call throws
                  // NullPointerException.
                  if(column.hasNonNull("targetColName")) {                  
                      // Every branch reads "name" this way, so a column without "name" throws
                      // NullPointerException. targetColLength goes through asInt, so non-numeric
                      // text becomes 0.
                      columnConfig = new ColumnConfig(column.get("name").asText(),
                              column.get("targetColName").asText(), 
                              column.get("srcColumnAction").asText(), 
                              column.get("targetColLength").asInt(), action,
                              resultActionConfig);
                  } else {
                      // Without a target column, the target name, source action and length are
                      // passed as null, null and 0.
                      columnConfig = new ColumnConfig(column.get("name").asText(),
                            null,null,0,action,
                            resultActionConfig);                  
                  }
                  break;
                case TOKENIZE:
                case DETOKENIZE:
                  // Tokenize and detokenize columns never read target-column fields, even when
                  // present.
                  columnConfig = new ColumnConfig(column.get("name").asText(),
                          null,null,0,action,
                          resultActionConfig); 
                  break;
                default:
                  break;
              }
                resultListColumns.add(columnConfig);
            }
          }            
      }

      // Null when the table has no "subset" or its subset lacks "filters".
      DataSubsetInfo subset = getDataSubset(table.get("subset"));
      // create_destination_table defaults to false when absent; the last argument is always false
      // here.
      TableConfig tableConfig = new TableConfig(
          (String)getFieldValue("source_table", table),
          (String)getFieldValue("destination_table", table),
          (String) getFieldValue("source_schema", table),
          (String) getFieldValue("destination_schema", table),
          subset,
          resultListColumns,
          Optional.ofNullable((Boolean) getFieldValue("create_destination_table", table)).orElse(new Boolean(false)),
          false);

      resultListTable.add(tableConfig);
    }
    return resultListTable;
  }

  /**
   * Returns a String for text nodes and a Boolean for boolean nodes. For numeric nodes it returns
   * the Number subclass Jackson chose: Integer when the value fits an int, a wider type such as
   * Long or Double otherwise. A JSON null, an array or an object gives null, and callers cast the
   * result, so a field of the wrong scalar type throws ClassCastException in the caller.
   */
  private static Object getFieldValue(String fieldName, JsonNode node) {

    // A null node is accepted so a caller can pass get() of an optional sub-object straight in, as
    // getActionConfig does with character_set.
    if(node == null || fieldName == null) {
      logger.trace("getFieldValue returned null because json node or value not present");
      return null;
    }
    // JsonNode.get(String) on a non-object node, such as an array or text node, returns null, so
    // such input takes the not-present branch.
    JsonNode inNode = node.get(fieldName);

    if(inNode != null) {
      JsonNodeType nodeType = inNode.getNodeType();
      if(nodeType == JsonNodeType.STRING)
        return inNode.asText();
      else if(nodeType == JsonNodeType.NUMBER)
        return inNode.numberValue();
      else if(nodeType == JsonNodeType.BOOLEAN)
        return inNode.asBoolean();
      else 
        logger.debug("Value given for field " + fieldName+ " : " + nodeType + " is other than string, boolean and number type");
    }
    else {
      logger.debug("Invalid "+ fieldName + " field value provided or it is not present in given policy");

    }
    return null;
  }

  /**
   * Builds paging and filtering options for a table: offset, limit and recurrency default to 0,
   * and orderBy and order may be null. For {"limit": 100, "filters": []} the result is offset 0,
   * limit 100, recurrency 0, no order fields and an empty filter list.
   */
  private static DataSubsetInfo getDataSubset(JsonNode subset) {
    if(subset == null) {
      logger.debug("Subset section is missing from central policy");
      return null;
    }

    List<DataSubsetFilter> subsetFilter = new ArrayList<>();
    JsonNode filters = subset.get("filters");
    // A subset without "filters" returns null, so its offset, limit and order settings are dropped
    // too.
    if(filters == null) {
      logger.debug("filters field is missing from central policy");
      return null;
    }

    // Each filter keeps selector, operator and expression as given, with null for any missing one;
    // nothing is validated here.
    for(JsonNode filter : filters) {
      DataSubsetFilter dataSubsetFilter = new DataSubsetFilter(
          (String)getFieldValue("selector", filter),
          (String)getFieldValue("operator", filter),
          (String)getFieldValue("expression", filter)
          );
      subsetFilter.add(dataSubsetFilter);
    }
    return new DataSubsetInfo(
        Optional.ofNullable((Integer)getFieldValue("offset", subset)).orElse(new Integer(0)),
        Optional.ofNullable((Integer)getFieldValue("limit", subset)).orElse(new Integer(0)),
        Optional.ofNullable((Integer)getFieldValue("recurrency", subset)).orElse(new Integer(0)),
        (String)getFieldValue("orderBy", subset),
        (String)getFieldValue("order",subset),
        subsetFilter);
  }

  /**
   * Builds a tokenization config when the column action is TOKENIZE or DETOKENIZE, or when a REKEY
   * column's entry has one of those as its own action. Otherwise it builds a crypto config chosen
   * by the protection profile's "algorithm". Returns null when the entry or column action is null,
   * the profile or algorithm is missing, or the algorithm is unknown.
   */
  private static AbstractActionConfig getActionConfig( JsonNode config, Action columnAction) {
    AbstractActionConfig actionConfig = null;
    if(config == null || columnAction == null) {
      logger.debug("Column Config Section is missing from Central Policy");
      return null;
    }
    // Only REKEY columns read a per-entry "action". For every other column this stays null, and
    // null is what the constructors below receive as their action.
    Action action = null;
    if(columnAction == Action.REKEY) {
      action = getAction((String)getFieldValue("action", config));
    }
    // Check Action to determin which action config object should be created.
    if(columnAction == Action.TOKENIZE || columnAction == Action.DETOKENIZE || action == Action.TOKENIZE || action == Action.DETOKENIZE) {
      // create tokenization config object.
      actionConfig = new Tokenization(
          (String)getFieldValue("token_group", config),
          (String)getFieldValue("token_template", config),
          action
          );

      // Tokenization needs no protection profile, so it returns before the profile checks.
      return actionConfig; 
    }
    JsonNode protectionProfile = config.get("protection_profile");
    if(protectionProfile == null) {
      logger.debug("Protection Profile is missing from Central policy");
      return null;
    }
    String algorithm = (String)getFieldValue("algorithm", protectionProfile);
    if(algorithm == null) {
      logger.debug("algorithm value is missing from protection profile");
      return null;
    }
    // key_name may be absent, in which case null is passed through.
    String key = (String)getFieldValue("key_name", protectionProfile);

    // FPE and FF1 read identical fields and differ only in the class built.
    if(algorithm.equalsIgnoreCase("FPE") || algorithm.equalsIgnoreCase("FF1")) {
      // create ff1fpeconfig object 
      JsonNode characterSetJnode = protectionProfile.get("character_set");
      // When "character_set" is absent, getFieldValue gets a null node and returns null, so the
      // character-set name is null instead of an exception being thrown.
      String characterSet = (String)getFieldValue("name", characterSetJnode);
      String tweak = (String)getFieldValue("tweak", protectionProfile);
      // Unlike the other FPE fields, tweak_source comes from the column config entry, not the
      // protection profile. iv_source, header and the encodings below follow the same split.
      String tweakSource = (String)getFieldValue("tweak_source", config);
      boolean allowSingleCharInput = Optional.ofNullable((Boolean)getFieldValue("allow_single_char_input", protectionProfile)).orElse(new Boolean(false));
      // keep_left and keep_right default to 0, so {"keep_right": 4} gives keepLeft 0 and keepRight
      // 4.
      int keepLeft = Optional.ofNullable((Integer)getFieldValue("keep_left", protectionProfile)).orElse(new Integer(0));
      int keepRight = Optional.ofNullable((Integer)getFieldValue("keep_right", protectionProfile)).orElse(new Integer(0));
      if(algorithm.equalsIgnoreCase("FPE")) {
        actionConfig = new FpeInfo(key, characterSet, tweak, action, tweakSource, allowSingleCharInput, keepLeft, keepRight, 0);
      }
      else {
        actionConfig = new FF1Info(key, characterSet, tweak, action, tweakSource, allowSingleCharInput, keepLeft, keepRight, 0);
      }
    }
    else {
      // Header and both encodings are looked up for every non-FPE algorithm, though DESede uses
      // only the encodings.
      Header header = getHeader((String)getFieldValue("header", config));
      ByteEncoding inputEncoding = getByteEncoding((String)getFieldValue("input_encoding", config));
      ByteEncoding outputEncoding = getByteEncoding((String)getFieldValue("output_encoding", config));
      // Algorithm names match case-insensitively. AES_CBC_PAD and AES_CTR take the same arguments
      // apart from the trailing int, which only AesCbcPadInfo receives.
      if(algorithm.equalsIgnoreCase("AES_CBC_PAD")) {
        actionConfig = new AesCbcPadInfo(
            key, 
            (String)getFieldValue("iv", protectionProfile), 
            action, 
            (String)getFieldValue("iv_source", config), 
            header, 
            inputEncoding, 
            outputEncoding, 
            0);
      }
      else if(algorithm.equalsIgnoreCase("AES_CTR")) {
        actionConfig = new AesCtrInfo(
            key, 
            (String)getFieldValue("iv", protectionProfile), 
            action, 
            (String)getFieldValue("iv_source", config), 
            header, 
            inputEncoding, 
            outputEncoding);
      }
      else if(algorithm.equalsIgnoreCase("DESede")) {
        // DESede takes mode and padding from the protection profile; unknown or absent values
        // arrive as null.
        actionConfig = new DESedeInfo(
            key, 
            (String)getFieldValue("iv", protectionProfile), 
            action, 
            (String)getFieldValue("iv_source", config), 
            getDesedeMode((String)getFieldValue("mode", protectionProfile)), 
            getDesedePadding((String)getFieldValue("padding", protectionProfile)), 
            inputEncoding, 
            outputEncoding);
      }
      else
        logger.warn("Invalid action");

    }
    // Null when the algorithm matched none of FPE, FF1, AES_CBC_PAD, AES_CTR or DESede.
    return actionConfig;
  }

  /**
   * Maps the five action names case-insensitively, so "Encrypt" gives ENCRYPT. Absent text logs at
   * debug and unknown text logs a warning, and both return null.
   */
  private static Action getAction(String action) {
    if(action == null) {
      logger.debug("Invalid action");
      return null;
    }
    if(action.equalsIgnoreCase("ENCRYPT")) 
      return Action.ENCRYPT;
    else if(action.equalsIgnoreCase("DECRYPT"))
      return Action.DECRYPT;
    else if(action.equalsIgnoreCase("REKEY"))
      return Action.REKEY;
    else if(action.equalsIgnoreCase("TOKENIZE"))
      return Action.TOKENIZE;
    else if(action.equalsIgnoreCase("DETOKENIZE"))
      return Action.DETOKENIZE;
    else {
      logger.warn("Invalid action");
      return null;
    }
  }

  /**
   * Accepts V1_5, V1_5_Base64, V2_1, V2_7 and ALL in any letter case. Anything else, or no value,
   * returns null with a debug log.
   */
  private static Header getHeader(String header) {
    if(header == "" || header == null) {
      logger.debug("No header value selected");
      return null;
    }
    if(header.equalsIgnoreCase("V1_5"))
      return Header.V1_5;
    else if (header.equalsIgnoreCase("V1_5_Base64"))
      return Header.V1_5_Base64;
    else if(header.equalsIgnoreCase("V2_1"))
      return Header.V2_1;
    else if(header.equalsIgnoreCase("V2_7"))
      return Header.V2_7;
    else if (header.equalsIgnoreCase("ALL"))
      return Header.ALL;
    else {
      logger.debug("Invalid Header");
      return null;
    }
  }

  /**
   * Accepts eight names case-insensitively: "base64" gives BASE64, while "UTF-8", with its hyphen,
   * gives null.
   */
  private static ByteEncoding getByteEncoding(String encoding) {
    if(encoding == null) {
      logger.debug("Invalid encoding, will use default encodings");
      return null;
    }
    if(encoding.equalsIgnoreCase("BASE2"))
      return ByteEncoding.BASE2;
    else if(encoding.equalsIgnoreCase("BASE16"))
      return ByteEncoding.BASE16;
    else if(encoding.equalsIgnoreCase("BASE64"))
      return ByteEncoding.BASE64;
    else if(encoding.equalsIgnoreCase("UTF8"))
      return ByteEncoding.UTF8;
    else if(encoding.equalsIgnoreCase("UTF16BE"))
      return ByteEncoding.UTF16BE;
    else if(encoding.equalsIgnoreCase("UTF16LE"))
      return ByteEncoding.UTF16LE;
    else if(encoding.equalsIgnoreCase("UTF32BE"))
      return ByteEncoding.UTF32BE;
    else if(encoding.equalsIgnoreCase("UTF32LE"))
      return ByteEncoding.UTF32LE;
    logger.debug("Invalid encoding, will use default encodings");
    return null;
  }

  /**
   * Recognises only CBC and ECB. An absent mode logs at debug and an unrecognised one at warn, and
   * both return null.
   */
  private static DESedeInfo.ModeDes getDesedeMode(String mode) {
    if(mode == null) {
      logger.debug("Invalid DES mode given, Will use default mode"); 
      return null;
    }
    if(mode.equalsIgnoreCase("CBC"))
      return DESedeInfo.ModeDes.CBC;
    else if(mode.equalsIgnoreCase("ECB"))
      return DESedeInfo.ModeDes.ECB;
    else {
      logger.warn("Invalid mode");
      return null;
    }
  }

  /**
   * Recognises PKCS5Padding and NoPadding in any letter case; other names, such as "PKCS7Padding",
   * return null with a warning.
   */
  private static DESedeInfo.PaddingDes getDesedePadding(String padding) {
    if(padding == null) {
      logger.debug("Invalid padding given for DES, Will use default padding");
      return null;
    }
    if(padding.equalsIgnoreCase("PKCS5Padding"))
      return DESedeInfo.PaddingDes.PKCS5Padding;
    else if(padding.equalsIgnoreCase("NoPadding"))
      return DESedeInfo.PaddingDes.NoPadding;
    else {
      logger.warn("Invalid padding");
      return null;
    }
  }
}
