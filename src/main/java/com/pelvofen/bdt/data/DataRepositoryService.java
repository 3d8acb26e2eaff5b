/*
 * Builds a DataRepository from a policy's data source info. For JDBC info it gets the password,
 * builds a DBCP BasicDataSource with auto-commit off and a pool sized from the configured thread
 * count, and wraps the pool in a DataSourceTransactionManager. It then returns the repository for
 * the info's database subtype. Fixed-length and delimited file info get file repositories rooted
 * in the input directory for SOURCE and the output directory otherwise. Null info or an unmatched
 * type returns null.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.config.ConfigService;
import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.Db2DataInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.dto.policy.data.HanaDataInfo;
import com.pelvofen.bdt.dto.policy.data.JdbcDataInfo;
import com.pelvofen.bdt.dto.policy.data.MySqlDataInfo;
import com.pelvofen.bdt.dto.policy.data.OracleDataInfo;
import com.pelvofen.bdt.dto.policy.data.SqlServerDataInfo;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;

@Service
public class DataRepositoryService {
	
	private static final Logger logger = LoggerFactory.getLogger(DataRepositoryService.class);
	
	private DecryptionService decryptionService;
	
	@Autowired
	private ConfigService configService;
	
	public DataRepository getDataRepository(AbstractDataInfo dataSourceInfo, DataRepositoryType type, boolean centralConfigMode) {
		if (dataSourceInfo != null) {
			if (dataSourceInfo instanceof JdbcDataInfo) {

				JdbcDataInfo dataInfo = (JdbcDataInfo) dataSourceInfo;

				String decrypted = null;
				
				String password = dataInfo.getPassword();
				try {
					// Outside central config mode the stored password is Base64-decoded and then
					// decrypted. The decrypted bytes become a String in the platform default
					// charset. In central config mode the password is used as it is.
					if(!centralConfigMode) {
						decrypted = new String(DecryptionService.decrypt(Base64.decodeBase64(password.getBytes())));
					} else {
						decrypted = password;
					}
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
					throw new VbtException("Failed to decrypt " + type.name() + " password");
				}

				BasicDataSource ds = new BasicDataSource();
				ds.setUrl(dataInfo.getConnectionurl());

				if(dataSourceInfo instanceof OracleDataInfo) {
					ds.setUsername(StringUtil.getProcessedValue(dataInfo.getUsername()));
				} else {
					ds.setUsername(dataInfo.getUsername());
				}
				
				ds.setPassword(decrypted);
				// The pool opens as many connections at start as the configured thread count.
				ds.setInitialSize(configService.getConfig().getThreadCount());
				ds.setDriverClassName(dataInfo.getDriverclass());
				// With auto-commit off, commits are left to the transaction manager built next.
				ds.setDefaultAutoCommit(false);
				
				DataSourceTransactionManager transactionManager = new DataSourceTransactionManager(ds);

				if (dataSourceInfo instanceof Db2DataInfo) {
					return new Db2DataRepository(ds, type, transactionManager);
				} else if (dataSourceInfo instanceof SqlServerDataInfo) {
					return new SqlServerDataRepository(ds, type, transactionManager);
				} else if (dataSourceInfo instanceof OracleDataInfo) {
					return new OracleDataRepository(ds, type, transactionManager);
				} else if (dataSourceInfo instanceof MySqlDataInfo) {
					// Connector/J 8 takes a null catalog in metadata calls as every database.
					ds.addConnectionProperty("nullDatabaseMeansCurrent", "true");
					return new MySqlDataRepository(ds, type, transactionManager);
				} else if (dataSourceInfo instanceof HanaDataInfo) {
					return new HanaDataRepository(ds, type, transactionManager);
				}

			} else if (dataSourceInfo instanceof FixedLengthRecordFileInfo) {
				if (type == DataRepositoryType.SOURCE) {
					return FixedLengthFileDataRepository.getFileDataRepository((FixedLengthRecordFileInfo) dataSourceInfo,
							configService.getConfig().getInputDirectory(), type);
				} else {
					return FixedLengthFileDataRepository.getFileDataRepository((FixedLengthRecordFileInfo) dataSourceInfo,
							configService.getConfig().getOutputDirectory(), type);
				}
			} else if (dataSourceInfo instanceof FileDataInfo) {
				if (type == DataRepositoryType.SOURCE) {
					return CSVFileDataRepository.getFileDataRepository((FileDataInfo) dataSourceInfo, configService.getConfig().getInputDirectory(), type);
				} else {
					return CSVFileDataRepository.getFileDataRepository((FileDataInfo) dataSourceInfo,
							configService.getConfig().getOutputDirectory(), type);
				}
			}
		}

		return null;
	}

}
