/*
 * Carries the details of one tracked feature click as read-only fields with Lombok getters.
 * Instances come only from the builder, whose static entry presets featureID and groupType;
 * build() throws NullPointerException if either is null.
 */
package com.calvodex.dsp.framework.objects.metracker;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DspMeTrackerClickObject
{
	@NonNull private Long featureID;
	private String featureName;
	private String url;
	private String parameterPath;
	private String uvhString;
	private String uvhTable;
	private Long uvhValue;
	@NonNull private Long groupType;
	private Long moduleID;

	public static DspMeTrackerClickObjectBuilder builder(Long featureID, Long groupType)
	{
		return new DspMeTrackerClickObjectBuilder().featureID(featureID).groupType(groupType);
	}
}
