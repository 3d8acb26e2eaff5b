package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.batch.file.TextQualifierLineMapper;
import com.pelvofen.bdt.batch.file.subset.FilterOperator;
import com.pelvofen.bdt.data.DataRepository;
import com.pelvofen.bdt.data.DataRepositoryService;
import com.pelvofen.bdt.data.DataRepositoryType;
import com.pelvofen.bdt.data.JdbcDataRepository;
import com.pelvofen.bdt.dto.config.AbstractCryptoInfo;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.dto.policy.data.JdbcDataInfo;
import com.pelvofen.bdt.dto.policy.data.MySqlDataInfo;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.transform.TransformationDetailService;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class is responsible for validating transformation request.
 *
 */
@Service
public class PolicyValidator {

	private static final Logger logger = LoggerFactory.getLogger(PolicyValidator.class);

	@Autowired
	private TransformationDetailService transformationDetailService;

	@Autowired
	private ColumnConfigValidator columnConfigValidator;

	@Autowired
	private FileDataInfoValidator fileDataInfoValidator;

	@Autowired
	private JdbcDataInfoValidator jdbcDataInfoValidator;

	@Autowired
	private DataRepositoryService dataRepositoryService;

	/**
	 * Upper limit on policy id length. It is enforced only when the request is not a restart.
	 */
	private static final int POLICY_ID_LENGTH = 100;
	

	/**
	 * Contains list of base2(binary) data types.
	 */
	public static List<String> dataTypeList = new ArrayList<String>(Arrays.asList("BINARY", "VARBINARY", "LONGBINARY", "BLOB"));
	

	public static List<String> getDataTypeList() {
		return dataTypeList;
	}

	/**
	 * Validate data source, data destination, table and column configuration.
	 * 
	 * @param policy
	 *            {@link PolicyInfo} object holding datasource, destination,
	 *            tables and columns to transform.
	 * @param cryptoConfig
	 *            Crypto configuration object.
	 * @param isRestart
	 *            Boolean indicating whether transformation is being restarted.
	 * @param centralConfigMode
	 *            Boolean indicating whether the request is to be validated for
	 *            central config mode or individual config mode.
	 * @return {@link ValidatorResult} containing result of validation.
	 */
	public ValidatorResult validate(PolicyInfo policy, AbstractCryptoInfo cryptoConfig, boolean isRestart, boolean centralConfigMode) {

		// Checks do not stop at the first error. Each one adds to this result, and later checks
		// still run.
		ValidatorResult result = new ValidatorResult();
		if (policy == null) {
			result.put("VAL-1006");
		} else {
			validatePolicyId(policy.getId(), result, isRestart);

			if (StringUtils.isEmpty(policy.getName())) {
				result.put("VAL-1008");
			}

			result.putAll(validateDatasource(policy.getDataSource(), centralConfigMode));
			// With in-place update no destination is validated, so a missing destination raises no
			// error.
			if(policy.isInPlaceUpdate() == false) {
				result.putAll(validateDataDestination(policy.getDataDestination(), centralConfigMode));
			}
			// Table checks run even when the source or destination has already failed, so all
			// errors come back together.
			validateTableConfig(policy.getTables(), result, policy.getDataSource(), policy.getDataDestination(), policy.isInPlaceUpdate(), cryptoConfig);
		}

		return result;
	}

	/**
	 * Validates specified data source.
	 * 
	 * @param dataSource
	 *            {@link AbstractDataInfo} containing data source information.
	 * @return {@link ValidatorResult} containing result of validation.
	 */
	private ValidatorResult validateDatasource(AbstractDataInfo dataSource, boolean centralConfigMode) {
		
		if (dataSource != null) {
			return validateDataInfo(dataSource, DataRepositoryType.SOURCE, centralConfigMode);
		} else {
			ValidatorResult result = new ValidatorResult();
			result.put("Data source information is empty", true);
			return result;
		}
	}

	/**
	 * Validates specified destination.
	 * 
	 * @param dataDestination
	 *            {@link AbstractDataInfo} containing data destination
	 *            information.
	 * @return {@link ValidatorResult} containing result of validation.
	 */
	private ValidatorResult validateDataDestination(AbstractDataInfo dataDestination, boolean centralConfigMode) {

		if (dataDestination != null) {
			return validateDataInfo(dataDestination, DataRepositoryType.DESTINATION, centralConfigMode);
		} else {
			ValidatorResult result = new ValidatorResult();
			result.put("Destination information is empty", true);
			return result;
		}
	}

	private ValidatorResult validateDataInfo(AbstractDataInfo dataInfo, DataRepositoryType type, boolean centralConfigMode) {

		ValidatorResult result = new ValidatorResult();

		// Only these three types get field checks. Any other subtype goes straight to the
		// connection test.
		if (dataInfo instanceof JdbcDataInfo) {
			result.putAll(jdbcDataInfoValidator.validate((JdbcDataInfo) dataInfo, type));
		} else if (dataInfo instanceof FileDataInfo) {
			result.putAll(fileDataInfoValidator.validate((FileDataInfo) dataInfo, type));
		} else if (dataInfo instanceof FixedLengthRecordFileInfo){
			result.putAll(fileDataInfoValidator.validate((FixedLengthRecordFileInfo) dataInfo, type));
		} 
			
		// The connection is tested only when the field checks passed, so no connection is tried
		// with incomplete settings.
		if (!result.hasErrors()) {
			DataRepository dataRepo = dataRepositoryService.getDataRepository(dataInfo, type, centralConfigMode);
			DataRepositoryConnectionResult connectionResult = dataRepo.testConnection();

			// Any status other than the exact string Success counts as a failure. The repository's
			// message becomes the error text.
			if (!"Success".equals(connectionResult.getStatus())) {
				result.put(connectionResult.getMessage(), true);
			}
		}

		return result;
	}

	/**
	 * Validate specified table configurations.
	 * 
	 * @param tables
	 *            List of {@link TableConfig} objects holding table
	 *            configurations.
	 * @param result
	 *            {@link ValidatorResult} object.
	 * @param source
	 *            Data source.
	 * @param destination
	 *            Data destination.
	 * @param inPlace
	 *            Boolean indicating whether the update is in place.
	 * @param cryptoConfig
	 *            Crypto configuration object.
	 */
	private void validateTableConfig(List<TableConfig> tables, ValidatorResult result, AbstractDataInfo source, AbstractDataInfo destination, boolean inPlace, AbstractCryptoInfo cryptoConfig) {

		if (tables == null || tables.isEmpty()) {
			result.put("VAL-1037");
		} else {
			boolean hasJdbcSource = false;
			boolean hasJdbcDestination = false;
			// Identifiers are quoted with double quotes unless the repository is MySQL, which uses
			// backticks. The quote is passed on to validTablename.
			String srcObjectQualifier = "\"";
			String destObjectQualifier = "\"";

			if (source instanceof JdbcDataInfo) {
				hasJdbcSource = true;
				if (source instanceof MySqlDataInfo)
					srcObjectQualifier = "`";
			}

			// For in-place update hasJdbcDestination stays false, so destination table names are
			// never checked.
			if(!inPlace) {
				if (destination instanceof JdbcDataInfo) {
					hasJdbcDestination = true;
					if (destination instanceof MySqlDataInfo)
						destObjectQualifier = "`";
				}
			}
			
			for (TableConfig table : tables) {
				validateTableConfig(table, result, hasJdbcSource, hasJdbcDestination, srcObjectQualifier, destObjectQualifier, inPlace, cryptoConfig);
			}
		}
	}

	/**
	 * Validate specified table configuration.
	 * 
	 * @param table
	 *            {@link TableConfig} object holding table configuration.
	 * @param result
	 *            {@link ValidatorResult} object.
	 * @param hasJdbcSource
	 *            Boolean indicating whether data source is JDBC.
	 * @param hasJdbcDestination
	 *            Boolean indicating whether data destination is JDBC.
	 * @param srcObjectQualifier
	 *            Source table qualifier like backtick or quote.
	 * @param destObjectQualifier
	 *            Destination table qualifier like backtick or quote.
	 * @param inPlace
	 *            Boolean indicating whether the update is in place.
	 * @param cryptoConfig
	 *            Crypto configuration object.
	 */
	private void validateTableConfig(TableConfig table, ValidatorResult result, boolean hasJdbcSource, boolean hasJdbcDestination, String srcObjectQualifier, String destObjectQualifier, boolean inPlace, AbstractCryptoInfo cryptoConfig) {

		
		// Table names are required only for JDBC ends.
		if (hasJdbcSource) {
			if (StringUtils.isEmpty(table.getSourceTable())) {
				result.put("Empty source table name.", true);
			} else if(!validTablename(table.getSourceTable(), srcObjectQualifier)) {
				result.put("Invalid source table name.", true);
			}
		}

		if (hasJdbcDestination) {
			if (StringUtils.isEmpty(table.getDestinationTable())) {
				result.put("Empty destination table name.", true);
			} else if(!validTablename(table.getDestinationTable(), destObjectQualifier)) {
				result.put("Invalid destination table name.", true);
			}
		}

		// Validate column configuration.
		validateColumnConfig(table.getColumns(), table.isCreateNew(), table.getSourceTable(), result,inPlace, cryptoConfig);

		// Validate data subset configuration.
		validateDataSubset(table.getDataSubset(), table.getSourceTable(), result, inPlace);
	}

	/**
	 * Validates table name.
	 * @param tablename Table name.
	 * @param dbObjectQualifier Db object qualifier like backtick or quote.
	 * @return Boolean indicating whether table name is valid.
	 */
	public boolean validTablename(String tablename, String dbObjectQualifier) {
		// Splits the name on dots, using the given quote as text qualifier. One or two parts, as
		// in orders or sales.orders, pass; a.b.c fails.
		TextQualifierLineMapper mapper = new TextQualifierLineMapper(".", 0, null, dbObjectQualifier);
		String tokens[] = mapper.split(tablename);
		if (tokens.length > 0 && tokens.length <3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Validates data subset configuration.
	 * 
	 * @param dataSubset
	 *            {@link DataSubsetInfo} object.
	 * @param sourceTable
	 *            Table name.
	 * @param result
	 *            {@link ValidatorResult} object holding validation errors.
	 */
	private void validateDataSubset(DataSubsetInfo dataSubset, String sourceTable, ValidatorResult result, boolean inPlace) {
		// A missing subset is valid. With in-place update any subset is an error, and nothing else
		// in it is checked.
		if (dataSubset == null) {
			return;
		} else if(inPlace) {
			result.put("Data subset is not supported with in-place update", true);
			return;
		}

		// Order may be empty. Otherwise it must be ASC or DESC, in any case.
		if (StringUtils.isNotEmpty(dataSubset.getOrder()) && !dataSubset.getOrder().equalsIgnoreCase("ASC") && !dataSubset.getOrder().equalsIgnoreCase("DESC")) {
			result.put("Invalid order value specified. Valid values: ASC, DESC.", true);
		}

		if (dataSubset.getFilters() != null) {
			for (DataSubsetFilter filter : dataSubset.getFilters()) {
				// Null filter entries are skipped here.
				if (filter != null) {
					if (StringUtils.isEmpty(filter.getSelector())) {
						result.put("Invalid filter selector value for table " + sourceTable, true);
					}

					if (StringUtils.isEmpty(filter.getOperator())) {
						result.put("Invalid operator for datasubset filter of table " + sourceTable + ". Valid values: "
								+ Arrays.toString(FilterOperator.values()), true);
					} else {
						try {
							// fromString throws BDTException for an unknown operator. The returned
							// value is not used.
							FilterOperator.fromString(filter.getOperator());
						} catch (BDTException e) {
							result.put("Invalid operator " + filter.getOperator() + " for datasubset filter of table " + sourceTable
									+ ". Valid values: " + Arrays.toString(FilterOperator.values()), true);
						}
					}
				}
			}
		}
	}

	/**
	 * Validate table columns configuration for specified table.
	 * 
	 * @param columns
	 *            List of {@link ColumnConfig} objects.
	 * @param isCreateNew
	 *            Boolean indicating whether destination table has already
	 *            created or not.
	 * @param tablename
	 *            Table name.
	 * @param result
	 *            {@link ValidatorResult} object.
	 * @param cryptoConfig
	 *            Crypto configuration object.
	 */
	private void validateColumnConfig(List<ColumnConfig<AbstractActionConfig>> columns, boolean isCreateNew, String tablename, ValidatorResult result, boolean inPlace, AbstractCryptoInfo cryptoConfig) {


		// Holds source names and target names of this table together, so a name may appear only
		// once across both.
		List<String> columnNames = new ArrayList<String>();
		if (columns == null || columns.isEmpty()) {
			result.put("Must select at least one column to transform for table" + (tablename == null ? "." : tablename + "."), true);
		} else {
			for (ColumnConfig<AbstractActionConfig> columnConfig : columns) {
				if (columnConfig != null) {
					if (!inPlace && isCreateNew && !StringUtils.isEmpty(columnConfig.getTargetColName())) {
						// Destination table doesn't exits. So cipher text can
						// be stored only in existing columns.
						result.put("Create destination table is true therefore, the cipher text can't be stored in " + columnConfig.getTargetColName(), true);
					}
					if (StringUtils.isEmpty(StringUtil.getUnEnclosedValue(columnConfig.getTargetColName())) && columnConfig.getActualSrcColumnAction() != null) {
						// Column has been selected for transformation but target is not specified.
						result.put("targetColName is not specfied, can not modify the source column ", true);
					}

					// srcColumnAction must be non-null and one of remove, empty or preserve, in
					// any case.
					if (!columnConfig.getSrcColumnAction().equalsIgnoreCase("remove") && !columnConfig.getSrcColumnAction().equalsIgnoreCase("empty") && !columnConfig.getSrcColumnAction().equalsIgnoreCase("preserve")) {
						result.put("Value of srcColumnAction '" + columnConfig.getSrcColumnAction() + "' is invalid", true);
					}

					// Example: with a->x then b->a, b's target a is already a source name, so
					// VAL-1049. A column a->a also gets VAL-1049, because its own name is added
					// first.
					if (columnNames.contains(columnConfig.getName())) {
						result.put("VAL-1048", columnConfig.getName());
					} else {
						columnNames.add(columnConfig.getName());
						if (columnNames.contains(columnConfig.getTargetColName())) {
							result.put("VAL-1049", columnConfig.getTargetColName());
						} else {
							// A null target is not recorded, so several columns may leave it
							// unset.
							if (columnConfig.getTargetColName() != null) {
								columnNames.add(columnConfig.getTargetColName());
							}
							// Per-column checks run only when both name checks pass.
							result.putAll(columnConfigValidator.validate(columnConfig, tablename, cryptoConfig));
						}
					}
				}
			}
		}
	}

	/**
	 * Validates policy Id.
	 * 
	 * @param id
	 *            Policy id to validate.
	 * @param result
	 *            {@link ValidatorResult} object.
	 * @param isRestart
	 *            Boolean indicating whether transformation is being restarted.
	 */
	private void validatePolicyId(String id, ValidatorResult result, boolean isRestart) {

		if (StringUtils.isEmpty(id)) {
			result.put("VAL-1007");
		} else if (!isRestart && id.length() > POLICY_ID_LENGTH) {
			result.put("VAL-1044", POLICY_ID_LENGTH);
		}
	}

	public boolean isDuplicateId(String id) {
		return transformationDetailService.hasTransformationId(id);
	}

	/**
	 * Validates column names specified in transform, IV / Tweak source, data
	 * subset order by column and filters.
	 * 
	 * @param tableConfig
	 *            {@link TableConfig} object.
	 * @param columnnames
	 *            Table columns.
	 * @return {@link ValidatorResult} object with errors if any.
	 */
	public ValidatorResult validateColumnNames(TableConfig tableConfig, List<String> columnnames, boolean inPlaceUpdate) {

		// columnnames holds the actual source column names. Configured names are compared after
		// StringUtil.getUnEnclosedValue.
		ValidatorResult result = new ValidatorResult();
		List<ColumnConfig<AbstractActionConfig>> columns = tableConfig.getColumns();
		List<String> transformationColumnNames = tableConfig.getTransformationColumnNames();
		List<String> targetColumnsNames = tableConfig.getTargetColumnNames();
		// Validate "columns" section column names.

		if (columns != null) {
			for (ColumnConfig<AbstractActionConfig> column : columns) {
				if (!columnnames.contains(StringUtil.getUnEnclosedValue(column.getName()))) {
					result.put("Column '" + column.getName() + "' not present in source " + (tableConfig.getSourceTable() == null ? "" : tableConfig.getSourceTable()), true);
				}
				// IV source and tweak source for each action
				for (AbstractActionConfig actionConfig : column.getConfig()) {
					String ivSource = PolicyUtil.getIvColumn(actionConfig);
					String tweakSource = PolicyUtil.getTweakColumn(actionConfig);

					if (StringUtils.isNotEmpty(ivSource)) {

						// With in-place update any IV source is an error, and the remaining IV
						// checks are skipped.
						if(inPlaceUpdate) {
							result.put("IV source is not supported when inPlaceUpdate is true", true);
						}else if (!columnnames.contains(StringUtil.getUnEnclosedValue(ivSource))) {
							result.put("ivSource column '" + ivSource + "' not present in source " + (tableConfig.getSourceTable() == null ? "" : tableConfig.getSourceTable()), true);
						} else if (transformationColumnNames.contains(StringUtil.getUnEnclosedValue(ivSource))) {
							result.put("Column '" + ivSource + "' can not be tranformed and used as ivSource at the same time.", true);
						} else if (targetColumnsNames.contains(ivSource)) {
							result.put("\"targetColName\" and \"ivSource\" values for Column '" + StringUtil.getUnEnclosedValue(column.getName()) + "' cannot be same", true);
						}
					}

					if (StringUtils.isNotEmpty(tweakSource)) {

						// Same rules as for the IV source above.
						if(inPlaceUpdate) {
							result.put("Tweak source is not supported when inPlaceUpdate is true", true);
						}else if (!columnnames.contains(StringUtil.getUnEnclosedValue(tweakSource))) {
							result.put("tweakSource column '" + tweakSource + "' not present in source " + (tableConfig.getSourceTable() == null ? "" : tableConfig.getSourceTable()), true);
						} else if (transformationColumnNames.contains(StringUtil.getUnEnclosedValue(tweakSource))) {
							result.put("Column '" + tweakSource + "' can not be tranformed and used as tweakSource at the same time.", true);
						} else if (targetColumnsNames.contains(tweakSource)) {
							result.put("\"targetColName\" and \"tweakSource\" values for Column '" + StringUtil.getUnEnclosedValue(column.getName()) + "' cannot be same", true);
						}
					}

					// Compared as written, without StringUtil.getUnEnclosedValue.
					if (StringUtils.isNotEmpty(tweakSource) && StringUtils.isNotEmpty(ivSource) && tweakSource.equals(ivSource)) {
						result.put("Column '" + tweakSource + "'can not be used as tweak source and iv source at the same time.", true);
					}
				}
			}
		}

		if (tableConfig.getDataSubset() != null) {
			String orderBy = tableConfig.getDataSubset().getOrderBy();
			if (StringUtils.isNotEmpty(orderBy) && !columnnames.contains(StringUtil.getUnEnclosedValue(orderBy))) {
				result.put("Order by column '" + tableConfig.getDataSubset().getOrderBy() + "' not present in source " + (tableConfig.getSourceTable() == null ? "" : tableConfig.getSourceTable()), true);
			}

			if (tableConfig.getDataSubset().getFilters() != null) {
				for (DataSubsetFilter filter : tableConfig.getDataSubset().getFilters()) {
					if (!columnnames.contains(StringUtil.getUnEnclosedValue(filter.getSelector()))) {
						result.put("Subset filter selector column '" + filter.getSelector() + "' not present in source " + (tableConfig.getSourceTable() == null ? "" : tableConfig.getSourceTable()), true);
					}
				}
			}
		}

		return result;

	}

	/**
	 * Validate the data type of the column which needs to be transformed.
	 * 
	 * @param dr
	 *            {@link DataRepository} object.
	 * @param encoding
	 *            {@link ByteEncoding} object.
	 * @param columnName
	 *            column name.
	 * @param columnTypesSD
	 *            map containing column name and column data type.
	 * @return {@link ValidatorResult} object with errors if any.
	 */
	public ValidatorResult validateColumnDataType(DataRepository dr, ByteEncoding encoding, String columnName,
			Map<String, String> columnTypesSD) {
		ValidatorResult result = new ValidatorResult();
		// Only BASE2 encoding is restricted. Other encodings, or a null type map, pass.
		if ((encoding == ByteEncoding.BASE2) & (columnTypesSD != null)) {
			if (dr instanceof JdbcDataRepository) {
				// The column must be present in the map. Its type is upper-cased before matching
				// dataTypeList, so blob matches BLOB.
				String dataType = columnTypesSD.get(StringUtil.getUnEnclosedValue(columnName)).toUpperCase();
				if (!dataTypeList.contains(dataType)) {
					result.put("BASE2 encoding is not supported for " + dataType + " data type", true);
				}
			} else {
				// A BASE2 column on a repository that is not JDBC is always an error.
				result.put("BASE2 encoding is not supported for " + dr.getClass(), true);
			}
		}

		return result;
	}

	/**
	 * Validates the data type of the columns specified in table config which
	 * need to be transformed.
	 * 
	 * @param tableConfig
	 *            {@link TableConfig} object.
	 * @param ds
	 *            Source {@link DataRepository} object.
	 * @param dd
	 *            Destination {@link DataRepository} object.
	 * @return {@link ValidatorResult} object with errors if any.
	 */
	public ValidatorResult validateColumnTypes(TableConfig tableConfig, DataRepository ds, DataRepository dd) {
		ValidatorResult result = new ValidatorResult();

		String tablename;
		String destTableName;
		Map<String, String> columnTypesSource = null;
		Map<String, String> columnTypesDest = null;

		tablename = tableConfig.getSourceTable();
		// Type maps are built only for JDBC repositories. For others they stay null, and
		// validateColumnDataType skips the check.
		if (ds instanceof JdbcDataRepository) {
			columnTypesSource = ((JdbcDataRepository) ds).getColumnTypes(tablename);
		}

		destTableName = tableConfig.getDestinationTable();
		if (dd instanceof JdbcDataRepository) {
			columnTypesDest = ((JdbcDataRepository) dd).getColumnTypes(destTableName);
		}

		List<ColumnConfig<AbstractActionConfig>> columns = tableConfig.getColumns();
		if (columns != null) {
			for (ColumnConfig<AbstractActionConfig> column : columns) {
				String columnName = column.getName();
				List<AbstractActionConfig> configList = column.getConfig();
				for (int action = 0; action < configList.size(); action++) {
					ByteEncoding inputEncoding = null, outputEncoding = null;
					AbstractActionConfig config = configList.get(action);
					// Only these three action types carry encodings. For any other, both stay null
					// and pass.
					if (config instanceof AesCbcPadInfo) {
						AesCbcPadInfo aesConfig = (AesCbcPadInfo) config;
						inputEncoding = aesConfig.getInputEncoding();
						outputEncoding = aesConfig.getOutputEncoding();
					} else if (config instanceof AesCtrInfo) {
						AesCtrInfo aesConfig = (AesCtrInfo) config;
						inputEncoding = aesConfig.getInputEncoding();
						outputEncoding = aesConfig.getOutputEncoding();
					} else if (config instanceof DESedeInfo) {
						DESedeInfo aesConfig = (DESedeInfo) config;
						inputEncoding = aesConfig.getInputEncoding();
						outputEncoding = aesConfig.getOutputEncoding();
					}

					// Input encoding is checked against the source column type and output encoding
					// against the destination's, under the target column name when one is set.
					result.putAll(validateColumnDataType(ds, inputEncoding, columnName, columnTypesSource));
					result.putAll(validateColumnDataType(dd, outputEncoding,
							StringUtils.isEmpty(column.getTargetColName()) ? columnName : column.getTargetColName(), columnTypesDest));
				}
			}
		}
		return result;
	}

	/**
	 * Overloaded method validating the policy as a non-restarted transformation.
	 * @param policy Policy object.
	 * @param cryptoConfig Crypto configuration object.
	 * @param centralConfigMode Boolean indicating whether the request is to be validated for central config mode or individual config mode.
	 * @return {@link ValidatorResult} object.
	 */
	public ValidatorResult validate(PolicyInfo<AbstractDataInfo> policy, AbstractCryptoInfo cryptoConfig, boolean centralConfigMode) {

		return validate(policy, cryptoConfig, false, centralConfigMode);
	}

}
