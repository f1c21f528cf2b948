/*
 * Builds the MySQL SQL fragments that encrypt and decrypt column values. Custom data types without
 * a base type delegate to their own generator; other encrypted columns get expressions from
 * ELAEncryptionAPI, and plain columns pass through unchanged. A static flag, shared by both
 * methods and all instances, records that a key has once been obtained, and later calls then skip
 * the key check.
 */
package com.calvodex.ela.server.common.database.generator;

import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.calvodex.ela.server.security.encryption.ELAEncryptionAPI;

import java.util.logging.Logger;

public class ELAMysqlSQLGenerator extends MysqlSQLGenerator {

	private static final Logger LOG = Logger.getLogger(ELAMysqlSQLGenerator.class.getName());
	private static boolean isKeyGenerated = false;
	@Override 
	public String getDBSpecificEncryptionString(Column col, String arg) { 
		if (DataTypeManager.isDataTypeSupported(col.getDataType()) && DataTypeManager.getDataType(col.getDataType()).getBaseType() == null) { 
			return DataTypeManager.getDataType(col.getDataType()).getDTSQLGenerator(dbType).getDTSpecificEncryptionString(col, arg); 
		} 
		if (col.isEncrypted()) {
			if (!isKeyGenerated) {
				String encryptKey = ELAEncryptionAPI.getSecureKey(arg, 3);
				if(encryptKey == null || "".equals(encryptKey)){
					// With no key yet, this emits AES_ENCRYPT with the literal string 'null' and
					// leaves the flag unset, so the next call asks for the key again.
					return "AES_ENCRYPT("+arg+", 'null')";
				} else {
					isKeyGenerated = true;
				}
			}
			// The string returned for mode 1 is used directly as the whole SQL fragment.
			return ELAEncryptionAPI.getSecureKey(arg, 1);
		} 
		return arg;
	}
	
	@Override
	public String getDBSpecificDecryptionString(Column col, String arg) { 
		if (DataTypeManager.isDataTypeSupported(col.getDataType()) && DataTypeManager.getDataType(col.getDataType()).getBaseType() == null) { 
			return DataTypeManager.getDataType(col.getDataType()).getDTSQLGenerator(dbType).getDTSpecificDecryptionString(col, arg); 
		}
		// The null-key mode is checked before the old-key mode, so it wins when both are set; for
		// example, arg t.col with charset utf8 gives CONVERT(AES_DECRYPT(t.col, 'null') USING
		// utf8).
		if (ELAEncryptionAPI.useNullDecryption) {
			if (col.isEncrypted()) {
				return "CONVERT(AES_DECRYPT("+arg+", 'null') USING "+defaultCharacterSet+")";
			} else {
				return arg;
			}
		} else if (ELAEncryptionAPI.useOldDecryption) {
			if (col.isEncrypted()) {
				return "CONVERT(AES_DECRYPT("+arg+", '"+getKey()+"') USING "+defaultCharacterSet+")";
			} else {
				return arg;
			}
		}
		if (col.isEncrypted()) {
			if (!isKeyGenerated) {
				String encryptKey = ELAEncryptionAPI.getSecureKey(arg, 3);
				if (encryptKey == null || "".equals(encryptKey)) {
					return "CONVERT(AES_DECRYPT(" + arg + ", 'null') USING " + defaultCharacterSet + ")";
				} else {
					isKeyGenerated = true;
				}
			}
			return ELAEncryptionAPI.getSecureKey(arg, 2);
		} else {
			return arg;
		}
	}

}
