/*
 * Builds PostgreSQL SQL fragments that encrypt and decrypt column values with pgp_sym functions,
 * embedding a key from ELAEncryptionAPI as a quoted literal. Before doing anything else, both
 * generator methods try to create helper server functions through PGSQLServerFunctions until one
 * attempt succeeds. The two methods also share a static flag that records that a key has been
 * obtained. getSQLWithHiddenEncryptionKey masks that same quoted key inside generated SQL.
 */
package com.calvodex.ela.server.common.database.generator;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.calvodex.ela.server.common.database.PGSQLServerFunctions;
import com.calvodex.ela.server.security.encryption.ELAEncryptionAPI;

import java.util.logging.Logger;

public class ELAPGSQLGenerator extends PostgresSQLGenerator{

	private static final Logger LOG = Logger.getLogger(ELAPGSQLGenerator.class.getName());
	private static boolean isKeyGenerated = false;
	private static boolean isFunctionCreated = false;

	@Override
	public String getDBSpecificEncryptionString(Column col, String argStr) {
		// On failure the exception is logged and the flag stays false, so creation is retried on
		// each later call until it succeeds.
		if(!isFunctionCreated) {
			try {
				PGSQLServerFunctions.createSQLFunctions();
				isFunctionCreated = true;
			} catch (Exception e) {
				LOG.warning("Exception while creating PGSQLServerFunctions : "+e.toString());
				e.printStackTrace();
			}
		}
		// Unlike the MySQL generator, this one reaches the custom-type delegation below only for
		// encrypted columns.
		if (col.isEncrypted()) {
			String datatype= col.getDefinition().getDataType();
			if (DataTypeManager.isDataTypeSupported(col.getDataType()) && DataTypeManager.getDataType(col.getDataType()).getBaseType() == null) { 
				return DataTypeManager.getDataType(col.getDataType()).getDTSQLGenerator(dbType).getDTSpecificEncryptionString(col, argStr); 
			}
			if (DataTypeManager.isDataTypeSupported(col.getDataType()) && DataTypeManager.getDataType(col.getDataType()).getBaseType() != null) {
				// The definition's type is looked up and replaced by its base type, so a custom
				// type built on SBLOB picks the bytea function.
				datatype= DataTypeManager.getDataType(datatype).getBaseType();
			} 
			String encryptFunctionName= datatype.equals("SBLOB")?"pgp_sym_encrypt_bytea":"pgp_sym_encrypt";
			if (!isKeyGenerated) {
				String encryptKey = ELAEncryptionAPI.getSecureKey(argStr, 3);
				if (encryptKey == null || "".equals(encryptKey)) {
					// With no key, the literal 'null' is used and the flag stays unset; with key K
					// and argStr ?, the next branch gives
					// pgp_sym_encrypt(?,'K','s2k-mode=1,cipher-algo=aes256').
					return encryptFunctionName+"(" + argStr + ",'null','s2k-mode=1,cipher-algo=aes256')";
				} else {
					isKeyGenerated = true;
					return encryptFunctionName+"(" + argStr + ",'"+encryptKey+"','s2k-mode=1,cipher-algo=aes256')";
				}
			} 
			// Once the flag is set, the key is fetched again on each call and embedded the same
			// way.
			return encryptFunctionName+"(" + argStr + ",'"+ELAEncryptionAPI.getSecureKey(argStr, 3)+"','s2k-mode=1,cipher-algo=aes256')";
		}
		return argStr;
	}

	@Override
	public String getDBSpecificDecryptionString(Column col, String str) {
		if(!isFunctionCreated) {
			try {
				PGSQLServerFunctions.createSQLFunctions();
				isFunctionCreated = true;
			} catch (Exception e) {
				LOG.warning("Exception while creating PGSQLServerFunctions : "+e.toString());
				e.printStackTrace();
			}
		}
		// Here the old-key mode is checked before the null-key mode, the reverse of the MySQL
		// generator; both branches use the definition's type without a base-type lookup, and
		// unencrypted columns fall through to return str.
		if (ELAEncryptionAPI.useOldDecryption) {
			if (col.isEncrypted()) {
				String dataType= col.getDefinition().getDataType();
				String encryptFunctionName= dataType.equals("SBLOB")?"pgp_sym_decrypt_bytea":"pgp_sym_decrypt";
				return encryptFunctionName+"(" + str + ",'"+getKey() + "','cipher-algo=aes256')";
			}
		} else if (ELAEncryptionAPI.useNullDecryption) {
			if (col.isEncrypted()) {
				String dataType= col.getDefinition().getDataType();
				String encryptFunctionName= dataType.equals("SBLOB")?"pgp_sym_decrypt_bytea":"pgp_sym_decrypt";
				return encryptFunctionName+"(" + str + ",'null','cipher-algo=aes256')";
			}
		} else if (col.isEncrypted()) {
			String dataType= col.getDefinition().getDataType();
			if (DataTypeManager.isDataTypeSupported(col.getDataType()) && DataTypeManager.getDataType(col.getDataType()).getBaseType() == null) { 
				return DataTypeManager.getDataType(col.getDataType()).getDTSQLGenerator(dbType).getDTSpecificDecryptionString(col, str); 
			}
			if (DataTypeManager.isDataTypeSupported(col.getDataType()) && DataTypeManager.getDataType(col.getDataType()).getBaseType() != null) {
				dataType= DataTypeManager.getDataType(dataType).getBaseType();
			}
			// The current mode calls decryptsblob or decryptschar with just the data and the key,
			// without a cipher options string.
			String encryptFunctionName= dataType.equals("SBLOB")?"decryptsblob":"decryptschar";
			if (!isKeyGenerated) {
				String encryptKey = ELAEncryptionAPI.getSecureKey(str, 3);
				if (encryptKey == null || "".equals(encryptKey)) {
					return encryptFunctionName+"(" + str + ",'null')";
				} else {
					isKeyGenerated = true;
					return encryptFunctionName+"(" + str + ",'"+encryptKey+"')";
				}
			} 
			return encryptFunctionName+"(" + str + ",'"+ELAEncryptionAPI.getSecureKey(str, 3)+"')";
		}
		return str;
	}

	@Override
	public String getSQLWithHiddenEncryptionKey(String sql) {
		// Encryption SQL is masked with the current key; decryption SQL uses getKey() under
		// old-key mode and the current key otherwise. For example,
		// pgp_sym_decrypt(x,'K','cipher-algo=aes256') becomes
		// pgp_sym_decrypt(x,'****','cipher-algo=aes256'), while SQL without the quoted key comes
		// back unchanged.
		if (sql.contains("pgp_sym_encrypt")) { 
			String key = ELAEncryptionAPI.getSecureKey(null, 3);
			if (key != null && sql.contains('\''+key+'\'')) { 
				return sql.replace('\''+key+'\'',"'****'"); 
			} 
		} else if (sql.contains("pgp_sym_decrypt") || sql.contains("decryptschar") || sql.contains("decryptsblob")) {
			if (ELAEncryptionAPI.useOldDecryption) {
				String key = getKey(); 
				if (key != null && sql.contains('\''+key+'\'')) { 
					return sql.replace('\''+key+'\'',"'****'"); 
				} 
			} else {
				String key = ELAEncryptionAPI.getSecureKey(null, 3); 
				if (key != null && sql.contains('\''+key+'\'')) { 
					return sql.replace('\''+key+'\'',"'****'"); 
				} 
			} 
		} return sql; 
	}
}
