/*
 * Defines string constants, mostly key names with the odd option value or message text, plus one
 * mutable static flag, all reachable without an instance. The string values mix camelCase and
 * snake_case, and several constant names drop the underscore their value keeps. For example,
 * KEYNAME is "key_name" and TWEAKSOURCE is "tweak_source". When adding or matching a key, copy the
 * exact string rather than inferring it from the constant name.
 */
package com.pelvofen.bdt.centralconfig;

public final class MasterMindFieldConstants {

    public static final String ID = "id";
    public static final String NAME = "name";

    public static final String TARGETCOLNAME = "targetColName";
    public static final String SRCCOLUMNACTION = "srcColumnAction";
    /**
     * These three are lower-case values rather than key names, placed directly after
     * SRCCOLUMNACTION.
     */
    public static final String STRREMOVE = "remove";
    public static final String STREMPTY = "empty";
    public static final String STRPRESERVE = "preserve";
    public static final String DESCRIPTION = "description";
    public static final String CASE_SENSITIVE = "case_sensitive";
    public static final String ENCRYPTION = "encryption";
    public static final String TOKENIZATION = "tokenization";
    public static final String CREATE_BAD_RECORD_FILE = "create_bad_record_file";
    public static final String IN_PLACE_UPDATE = "in_place_update";
    public static final String FPEMODE = "fpemode";
    public static final String TRIMSPACES = "trimSpaces";
    public static final String ENABLEHEXLITERAL = "enableHexLiteral";
    public static final String TARGETCOLLENGTH = "targetColLength";
    /**
     * Unlike every other member, this is neither final nor a String. It starts false, and any
     * class may reassign it, so a single value is shared by all code loaded through this class's
     * loader.
     */
    public static  boolean TUOPERATION = false;
    public static final String SOURCE = "source";
    public static final String DESTINATION = "destination";
    public static final String TYPE = "type";
    public static final String CONNECTION_URL ="connection_url";
    public static final String USERNAME ="username";
    public static final String PASSWORD ="password";
    public static final String DRIVERCLASS="driverclass";

    /**
     * Keys describing file input: delimited layout, header and encoding options, and fixed-width
     * positions.
     */
    public static final String FILEPATH ="filepath";
    public static final String DELIMITER ="delimiter";
    public static final String QUALIFIER ="qualifier";
    public static final String COLUMN_COUNT ="column_count";
    public static final String HAS_HEADER_ROW ="has_header_row";
    public static final String UNESCAPE_INPUT ="unescape_input";
    public static final String ENCODING ="encoding";
    public static final String COLUMN_POSITION_INFO = "column_position_info";
    /**
     * COLUMN, START and END sit beside COLUMN_POSITION_INFO and RECORD_LENGTH in the fixed-width
     * group.
     */
    public static final String COLUMN ="column";
    public static final String START ="start";
    public static final String END ="end";
    public static final String RECORD_LENGTH ="record_length";
    public static final String LINE_SEPARATOR ="line_separator";

    /**
     * Keys for mapping source tables and schemas to destination ones, and for the column list.
     */
    public static final String TABLES ="tables";
    public static final String SOURCE_TABLE = "source_table";
    public static final String DESTINATION_TABLE = "destination_table";
    public static final String SOURCE_SCHEMA = "source_schema";
    public static final String DESTINATION_SCHEMA = "destination_schema";
    public static final String CREATE_DESTINATION_TABLE = "create_destination_table";
    public static final String COLUMNS = "columns";

    public static final String ACTION ="action";

    /**
     * Keys for protection settings: profile, method, algorithm, key name, encodings and
     * format-preserving options such as tweak, keep_left and keep_right.
     */
    public static final String PROTECTION_PROFILE ="protection_profile";
    public static final String PROTECTION_METHOD ="protection_method";
    public static final String CONFIG ="config";
    public static final String ALGORITHM ="algorithm";
    public static final String KEYNAME ="key_name";
    public static final String HEADER ="header";
    public static final String INPUT_ENCODING = "input_encoding";
    public static final String OUTPUT_ENCODING = "output_encoding";
    public static final String CHARACTER_SET = "character_set";
    public static final String TWEAK = "tweak";
    public static final String TWEAKSOURCE = "tweak_source";
    public static final String ALLOW_SMALL_INPUT = "allow_small_input";
    public static final String ALLOW_SINGLE_CHAR_INPUT = "allow_single_char_input";
    public static final String KEEP_LEFT = "keep_left";
    public static final String KEEP_RIGHT = "keep_right";
    public static final String MODE = "mode";
    public static final String PADDING = "padding";
    public static final String IV = "iv";
    public static final String IVSOURCE = "iv_source";
    public static final String SUBSET ="subset";
    /**
     * Keys for row selection: filter expressions plus offset, limit and ordering.
     */
    public static final String FILTERS ="filters";
    public static final String SELECTOR ="selector";
    public static final String OPERATOR ="operator";
    public static final String EXPRESSION ="expression";
    public static final String OFFSET = "offset";
    public static final String LIMIT = "limit";
    public static final String RECURRENCY = "recurrency";
    public static final String ORDERBY = "orderBy";
    public static final String ORDER = "order";
    public static final String TOKEN_GROUP = "token_group";
    public static final String TOKEN_TEMPLATE = "token_template";
    /**
     * The value "BDT" is a literal, not a key name like most constants above it.
     */
    public static final String CONNECTOR_TYPE = "BDT";
    /**
     * The last three are full message sentences rather than keys.
     */
    public static final String REGISTERED_SUCCESSFULLY = "Client registered successfully";
    public static final String INVALID_IP = "Invalid CipherTrust Manager IP";
    public static final String EMPTY_IP = "Specify CipherTrust Manager IP";


}
