package com.calvodex.dsp.framework.component.source;

import com.calvodex.dsp.framework.constants.DspSourceConstants;

/**
 * The Enum DspSourceType.
 */
public enum DspSourceType {
	
	/** The domain. */
	DOMAIN(DspSourceConstants.SourceType.DOMAIN),
	
	/** The workgroup. */
	WORKGROUP(DspSourceConstants.SourceType.WORKGROUP),
	
	/** The workgroup workstation. */
	WORKGROUP_WORKSTATION(DspSourceConstants.SourceType.WORKGROUP_WORKSTATION);
	
	/** The value. */
	private Long value = null;
	
	/**
	 * Instantiates a new dsp source type.
	 *
	 * @param sourceTypeId the source type id
	 */
	private DspSourceType(Long sourceTypeId) {
		// Compared against DspSource.getSourceTypeId() when sources are filtered by type.
		this.value = sourceTypeId;
	}
	
	/**
	 * To value.
	 *
	 * @return the long
	 */
	public Long toValue() {
		// Also matched against DspSourceConstants.SourceType values when adding or updating
		// sources.
		return this.value;
	}
	
}
