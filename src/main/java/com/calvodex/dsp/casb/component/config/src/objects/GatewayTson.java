/*
 * Holds a gateway's settings bound by Gson: @SerializedName maps the upper-case JSON keys onto the
 * snake_case fields, and the upper-case getters hand them back. Fields without the annotation,
 * such as server_id and old_MITM, bind under their own field names. After deserialization,
 * initialize() derives the total certificate expiry in months and a MITM flag from the bound
 * fields. The nested classes hold OBJECT_NAME and value pairs.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.google.gson.annotations.SerializedName;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;

public class GatewayTson
{
	private String server_id 			= null;	
	@SerializedName("SOURCE_NAME")
	private String source_name 			= null;
	@SerializedName("ALIAS")
	private String alias 				= null;
	@SerializedName("PROXY_PORT")
	private Integer proxy_port 			= null;
	@SerializedName("HOST_OS")
	private String host_os				= null;
	@SerializedName("TLSV1_0")
	private Boolean tlsv1_0				= null;
	@SerializedName("TLSV1_1")
	private Boolean tlsv1_1				= null;
	@SerializedName("TLSV1_2")
	private Boolean tlsv1_2				= null;
	@SerializedName("TLSV1_3")
	private Boolean tlsv1_3				= null;

	/**
	 * Its int value is compared with MITMTypes.DISABLE in initialize(), so this object has to be
	 * present before that call.
	 */
	@SerializedName("MITM_TYPE_OBJ")
	private IntDropdownObject mitm_type_obj		= null;

	@SerializedName("PROXY_TYPE_OBJ")
	private DropdownObject proxy_type_obj		= null;
	@SerializedName("PROXY_VALUE")
	private String proxy_value					= null;

	@SerializedName("CA_CERT_OBJ")
	private DropdownObject ca_cert_obj			= null;
	@SerializedName("CERT_KEYSIZE")
	private Integer cert_keysize				= null;
	@SerializedName("CERT_SIGNATURE_ALGO")
	private String cert_signature_algo			= null;
	/**
	 * initialize() combines the month and year parts into CERT_EXPIRY; both must be non-null then,
	 * or unboxing throws NullPointerException.
	 */
	@SerializedName("CERT_EXPIRY_DATE_MONTH")
	private Integer cert_expiry_date_month		= null;
	@SerializedName("CERT_EXPIRY_DATE_YEAR")
	private Integer cert_expiry_date_year		= null;
	@SerializedName("TRUST_CA_OBJ")
	private IntDropdownObject trust_ca_obj				= null;
	@SerializedName("TRUST_CERT_EXPIRY_OBJ")
	private IntDropdownObject trust_cert_expiry_obj		= null;
	@SerializedName("TRUST_HOSTNAME_OBJ")
	private IntDropdownObject trust_hostname_obj		= null;
	@SerializedName("SOURCE_ID")
	private final Long source_id 	= null;

	//conditional JSON entries
	private Integer old_MITM			= null;
	private DropdownObject old_CA_CERT_OBJ		= null;



	public String server_id()
	{
		return this.server_id;
	}

	public String SOURCE_NAME()
	{
		return this.source_name;
	}

	public String ALIAS()
	{
		return this.alias;
	}

	public Integer PROXY_PORT()
	{
		return this.proxy_port;
	}

	public String HOST_OS()
	{
		return this.host_os;
	}

	public Boolean TLSV1_0()
	{
		return this.tlsv1_0;
	}

	public Boolean TLSV1_1()
	{
		return this.tlsv1_1;
	}

	public Boolean TLSV1_2()
	{
		return this.tlsv1_2;
	}

	public Boolean TLSV1_3()
	{
		return this.tlsv1_3;
	}

	public IntDropdownObject MITM_TYPE_OBJ()
	{
		return this.mitm_type_obj;
	}

	public DropdownObject PROXY_TYPE_OBJ()
	{
		return this.proxy_type_obj;
	}

	public String PROXY_VALUE()
	{
		return this.proxy_value;
	}

	public DropdownObject CA_CERT_OBJ()
	{
		return this.ca_cert_obj;
	}

	public Integer CERT_KEYSIZE()
	{
		return this.cert_keysize;
	}

	public String CERT_SIGNATURE_ALGO()
	{
		return this.cert_signature_algo;
	}

	public Integer CERT_EXPIRY_DATE_MONTH()
	{
		return this.cert_expiry_date_month;
	}

	public Integer CERT_EXPIRY_DATE_YEAR()
	{
		return this.cert_expiry_date_year;
	}

	public IntDropdownObject TRUST_CA_OBJ()
	{
		return this.trust_ca_obj;
	}

	public IntDropdownObject TRUST_CERT_EXPIRY_OBJ()
	{
		return this.trust_cert_expiry_obj;
	}

	public IntDropdownObject TRUST_HOSTNAME_OBJ()
	{
		return this.trust_hostname_obj;
	}

	public Long SOURCE_ID()
	{
		return this.source_id;
	}

	public Integer old_MITM()
	{
		return this.old_MITM;
	}
	public DropdownObject old_CA_CERT_OBJ()
	{
		return this.old_CA_CERT_OBJ;
	}

	public class DropdownObject
	{
		@SerializedName("OBJECT_NAME")
		private String object_name;
		private String value;

		public String OBJECT_NAME()
		{
			return this.object_name;
		}

		public String value()
		{
			return this.value;
		}

		@Override
		public String toString() {
			return "{ OBJECT_NAME='" + OBJECT_NAME() + "', value='" + value() + "'}";
		}
	}

	/**
	 * Same shape as DropdownObject but with a primitive int value, which stays 0 when the JSON
	 * leaves it out.
	 */
	public class IntDropdownObject
	{
		@SerializedName("OBJECT_NAME")
		private String object_name;
		private int value;

		public String OBJECT_NAME()
		{
			return this.object_name;
		}

		public int value()
		{
			return this.value;
		}

		@Override
		public String toString() {
			return "{ OBJECT_NAME='" + OBJECT_NAME() + "', value='" + value() + "'}";
		}
	}

	/**
	 * These two carry JSON names as well, but initialize() overwrites whatever was deserialized
	 * into them.
	 */
	@SerializedName("CERT_EXPIRY")
	private Integer cert_expiry = null;
	@SerializedName("IS_MITM_ENABLED_OR_MIXED")
	private Boolean is_mitm_enabled_or_mixed = null;



	public Integer CERT_EXPIRY()
	{
		return cert_expiry;
	}

	public Boolean IS_MITM_ENABLED_OR_MIXED()
	{
		return is_mitm_enabled_or_mixed;
	}
	/**
	 * Computes CERT_EXPIRY as month + year*12, so month 6 and year 2 give 6 + 24 = 30, and sets
	 * IS_MITM_ENABLED_OR_MIXED true whenever the MITM value differs from DISABLE's value. Call it
	 * after deserialization and before reading those two getters, which until then hold only what
	 * the JSON supplied, or null.
	 */
	public void initialize()
	{
		cert_expiry = cert_expiry_date_month + (cert_expiry_date_year*12);
		is_mitm_enabled_or_mixed = mitm_type_obj.value != MITMTypes.DISABLE.value;
	}

	/**
	 * Concatenates field names with their values; nested dropdowns print through their own
	 * toString, and null fields print as null.
	 */
	@Override
	public String toString() {
		return "{ server_id='" + server_id + '\'' +
				", SOURCE_NAME='" + source_name + '\'' +
				", ALIAS='" + alias + '\'' +
				", PROXY_PORT='" + proxy_port + '\'' +
				", HOST_OS='" + host_os + '\'' +
				", TLSV1_0='" + tlsv1_0 + '\'' +
				", TLSV1_1='" + tlsv1_1 + '\'' +
				", TLSV1_2='" + tlsv1_2 + '\'' +
				", MITM_TYPE_OBJ='" + mitm_type_obj + '\'' +
				", PROXY_TYPE_OBJ='" + proxy_type_obj + '\'' +
				", PROXY_VALUE='" + proxy_value + '\'' +
				", CA_CERT_OBJ='" + ca_cert_obj + '\'' +
				", CERT_KEYSIZE='" + cert_keysize + '\'' +
				", CERT_SIGNATURE_ALGO='" + cert_signature_algo + '\'' +
				", CERT_EXPIRY_DATE_MONTH='" + cert_expiry_date_month + '\'' +
				", CERT_EXPIRY_DATE_YEAR='" + cert_expiry_date_year + '\'' +
				", TRUST_CA_OBJ='" + trust_ca_obj + '\'' +
				", TRUST_CERT_EXPIRY_OBJ='" + trust_cert_expiry_obj + '\'' +
				", TRUST_HOSTNAME_OBJ='" + trust_hostname_obj + '\'' +
				", SOURCE_ID='" + source_id + '\'' +
				", old_MITM='" + old_MITM + '\'' +
				", old_CA_CERT_OBJ='" + old_CA_CERT_OBJ + '\'' +
				", CERT_EXPIRY='" + cert_expiry + '\'' +
				", IS_MITM_ENABLED_OR_MIXED='" + is_mitm_enabled_or_mixed + '\'' +
				'}';
	}
}
