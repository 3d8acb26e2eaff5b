package com.pelvofen.bdt.transform;

import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.crypto.CryptoService;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.Tokenization;
import com.pelvofen.bdt.exception.VAEConnectionException;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.record.modal.RecordItemBatch;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.vts.VtsClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemProcessor;

/**
 * Applies the table's column actions to a batch of records. Each column is sent as one list to
 * the crypto service (ENCRYPT, DECRYPT) or the tokenization server (TOKENIZE, DETOKENIZE); REKEY
 * runs its two configs one after the other, except a detokenize-tokenize pair, which goes to the
 * tokenization server's rekeyBatch in one call. The result goes to the target column when one is set,
 * otherwise it replaces the source value.
 *
 * A record fails when a service returns null for one of its values, or when the whole call fails.
 * Failed records are handed to the step details in their source form, counted as process skips,
 * and left out of the returned batch, which keeps the batch's row marker. VAEConnectionException
 * and IllegalArgumentException (for example an unknown key) are rethrown, since the step treats
 * them as fatal.
 */
public class RecordItemProcessor implements ItemProcessor<RecordItemBatch<RecordItem>, RecordItemBatch<RecordItem>> {

    private Logger logger = LoggerFactory.getLogger(RecordItemProcessor.class);

    private static final String REMOVE = "remove";
    private static final String EMPTY = "empty";

    private TableConfig tableConfig;
    private CryptoService cryptoService;
    private VtsClient vtsClient;
    private CustomStepExecutionDetails stepExecutionDetails;
    private boolean inPlaceUpdate;
    private boolean trimSpaces;
    private boolean destinationIsDB;

    /**
     * @param cryptoService   null when the policy has no crypto action
     * @param vtsClient       null when the policy has no tokenization action
     * @param inPlaceUpdate   true when the records are written back to the source table
     * @param trimSpaces      trims the values to transform before they are sent
     * @param destinationIsDB true for a database destination, which keeps the source columns
     *                        marked "remove" (they are dropped after the run) and takes binary
     *                        values as they are
     */
    public RecordItemProcessor(TableConfig tableConfig, CryptoService cryptoService, VtsClient vtsClient,
            CustomStepExecutionDetails stepExecutionDetails, boolean inPlaceUpdate, boolean trimSpaces,
            boolean destinationIsDB) {
        this.tableConfig = tableConfig;
        this.cryptoService = cryptoService;
        this.vtsClient = vtsClient;
        this.stepExecutionDetails = stepExecutionDetails;
        this.inPlaceUpdate = inPlaceUpdate;
        this.trimSpaces = trimSpaces;
        this.destinationIsDB = destinationIsDB;
    }

    public void initializeLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public RecordItemBatch<RecordItem> process(RecordItemBatch<RecordItem> batch) throws Exception {
        List<RecordItem> records = batch.getRecords();
        if (records == null || records.isEmpty()) {
            return batch;
        }
        int size = records.size();

        // The actions work on copies, so a record that fails after some of its columns were
        // transformed is still reported with its source values.
        List<RecordItem> working = new ArrayList<>(size);
        for (RecordItem record : records) {
            working.add(new RecordItem(new LinkedHashMap<>(record.getFields()), record.getRowNumber()));
        }
        boolean[] failed = new boolean[size];

        List<ColumnConfig<AbstractActionConfig>> columns = tableConfig.getColumns();
        if (columns != null) {
            for (ColumnConfig<AbstractActionConfig> column : columns) {
                if (column != null && column.getAction() != null) {
                    transformColumn(column, working, failed);
                }
            }
        }

        List<RecordItem> output = new ArrayList<>(size);
        int failedCount = 0;
        for (int i = 0; i < size; i++) {
            if (failed[i]) {
                logger.error("Failed to transform record at row {}", records.get(i).getRowNumber());
                stepExecutionDetails.addFailedRecord(records.get(i));
                failedCount++;
            } else {
                RecordItem record = working.get(i);
                applySourceColumnActions(record);
                if (!destinationIsDB) {
                    encodeBinaryValues(record);
                }
                output.add(record);
            }
        }
        if (failedCount > 0) {
            // addFailedRecord locks the same object, so the count and the list stay in step.
            synchronized (stepExecutionDetails) {
                stepExecutionDetails.setProcessSkipCount(stepExecutionDetails.getProcessSkipCount() + failedCount);
            }
        }

        return new RecordItemBatch<RecordItem>(output, batch.getRecordMarker());
    }

    /**
     * Runs one column's action over every record not yet failed and stores the results.
     */
    private void transformColumn(ColumnConfig<AbstractActionConfig> column, List<RecordItem> records,
            boolean[] failed) throws Exception {
        String sourceColumn = StringUtil.getUnEnclosedValue(column.getName());
        String targetColumn = StringUtil.getUnEnclosedValue(column.getTargetColName());
        List<AbstractActionConfig> configs = column.getConfig();

        Object[] values = new Object[records.size()];
        for (int i = 0; i < values.length; i++) {
            if (!failed[i]) {
                Object value = records.get(i).getValue(sourceColumn);
                if (trimSpaces && value instanceof String) {
                    value = ((String) value).trim();
                }
                values[i] = value;
            }
        }

        // A rekey is [decrypt or detokenize, encrypt or tokenize], each config carrying its own
        // action. A rollback hands in the pair already swapped and reversed.
        if (column.getAction() == Action.REKEY) {
            AbstractActionConfig first = configs.get(0);
            AbstractActionConfig second = configs.get(1);
            if (first instanceof Tokenization && second instanceof Tokenization) {
                applyAction(Action.REKEY, first, second, values, records, failed);
            } else {
                applyAction(first.getAction(), first, null, values, records, failed);
                applyAction(second.getAction(), second, null, values, records, failed);
            }
        } else {
            applyAction(column.getAction(), configs.get(0), null, values, records, failed);
        }

        String resultColumn = StringUtils.isEmpty(targetColumn) ? sourceColumn : targetColumn;
        for (int i = 0; i < values.length; i++) {
            if (!failed[i]) {
                records.get(i).setValue(resultColumn, values[i]);
            }
        }
    }

    /**
     * Sends the non-null values of the records not yet failed in one call and writes the results
     * back into values. Null values are not sent and stay null. tokenizeConfig is the second
     * config of a tokenization REKEY, null otherwise.
     */
    private void applyAction(Action action, AbstractActionConfig config, AbstractActionConfig tokenizeConfig,
            Object[] values, List<RecordItem> records, boolean[] failed) throws Exception {
        boolean tokenization = (action == Action.TOKENIZE || action == Action.DETOKENIZE || action == Action.REKEY);
        List<Integer> indexes = new ArrayList<>();
        List<Object> input = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (!failed[i] && values[i] != null) {
                indexes.add(i);
                input.add(tokenization ? toText(values[i]) : toCipherInput(values[i]));
            }
        }
        if (input.isEmpty()) {
            return;
        }

        List<Object> ivSource = getSourceValues(PolicyUtil.getIvColumn(config), records, indexes);
        List<Object> tweakSource = getSourceValues(PolicyUtil.getTweakColumn(config), records, indexes);

        List<Object> output = null;
        try {
            output = execute(action, config, tokenizeConfig, input, ivSource, tweakSource);
        } catch (VAEConnectionException | IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Failed to {} column values. Error: {}", action, e.getMessage());
            logger.debug(e.getMessage(), e);
        }

        // No result list, or one of the wrong size, cannot be matched to the records, so every
        // record sent fails.
        if (output == null || output.size() != input.size()) {
            for (int index : indexes) {
                failed[index] = true;
            }
            return;
        }
        for (int k = 0; k < indexes.size(); k++) {
            int index = indexes.get(k);
            Object result = output.get(k);
            if (result == null) {
                failed[index] = true;
            } else {
                values[index] = result;
            }
        }
    }

    private List<Object> execute(Action action, AbstractActionConfig config, AbstractActionConfig tokenizeConfig,
            List<Object> input, List<Object> ivSource, List<Object> tweakSource) throws Exception {
        if (action == null) {
            throw new IllegalArgumentException("No action set for column configuration " + config);
        }
        switch (action) {
            case ENCRYPT:
                return getCryptoService(action).encryptBatch(input, (AbstractEncryptActionConfig) config, ivSource,
                        tweakSource);
            case DECRYPT:
                return getCryptoService(action).decryptBatch(input, (AbstractEncryptActionConfig) config, ivSource,
                        tweakSource);
            case TOKENIZE:
                return getVtsClient(action).tokenizeBatch(input, (Tokenization) config);
            case DETOKENIZE:
                return getVtsClient(action).detokenizeBatch(input, (Tokenization) config);
            case REKEY:
                return getVtsClient(action).rekeyBatch(input, config, tokenizeConfig);
            default:
                throw new IllegalArgumentException("Action " + action + " is not supported inside a column action");
        }
    }

    private CryptoService getCryptoService(Action action) {
        if (cryptoService == null) {
            throw new IllegalArgumentException("No crypto service configured for action " + action);
        }
        return cryptoService;
    }

    private VtsClient getVtsClient(Action action) {
        if (vtsClient == null) {
            throw new IllegalArgumentException("No tokenization server configured for action " + action);
        }
        return vtsClient;
    }

    /**
     * Returns null when the config names no source column, since the algorithms read a null list
     * as "use the configured IV or tweak". Otherwise one value per sent record, in the same order.
     */
    private List<Object> getSourceValues(String column, List<RecordItem> records, List<Integer> indexes) {
        if (StringUtils.isEmpty(column)) {
            return null;
        }
        String key = StringUtil.getUnEnclosedValue(column);
        List<Object> sourceValues = new ArrayList<>(indexes.size());
        for (int index : indexes) {
            Object value = records.get(index).getValue(key);
            sourceValues.add(value == null ? null : toText(value));
        }
        return sourceValues;
    }

    /**
     * Handles srcColumnAction for columns written to a target column: "remove" drops the source
     * column from file output (a database keeps it until the column is dropped after the run),
     * "empty" clears it, and "preserve" leaves it.
     */
    private void applySourceColumnActions(RecordItem record) {
        List<ColumnConfig<AbstractActionConfig>> columns = tableConfig.getColumns();
        if (columns == null) {
            return;
        }
        boolean database = destinationIsDB || inPlaceUpdate;
        for (ColumnConfig<AbstractActionConfig> column : columns) {
            if (column == null || StringUtils.isEmpty(StringUtil.getUnEnclosedValue(column.getTargetColName()))) {
                continue;
            }
            String sourceColumn = StringUtil.getUnEnclosedValue(column.getName());
            String srcColumnAction = column.getSrcColumnAction();
            if (REMOVE.equalsIgnoreCase(srcColumnAction)) {
                if (!database) {
                    record.getFields().remove(sourceColumn);
                }
            } else if (EMPTY.equalsIgnoreCase(srcColumnAction)) {
                record.setValue(sourceColumn, database ? null : "");
            }
        }
    }

    /**
     * Text files cannot hold raw bytes, so binary values (BLOB columns, binary cipher output) are
     * written as Base64, the same as the line aggregators write a Blob.
     */
    private void encodeBinaryValues(RecordItem record) {
        for (Map.Entry<String, Object> field : record.getFields().entrySet()) {
            if (field.getValue() instanceof byte[]) {
                field.setValue(Base64.encodeBase64String((byte[]) field.getValue()));
            }
        }
    }

    /**
     * The algorithms take a String or a byte[]; other column types (numbers, dates) go as text.
     */
    private static Object toCipherInput(Object value) {
        if (value instanceof String || value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    private static String toText(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

}
