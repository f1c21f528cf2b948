/*
 * Declares no members, so implementing it adds only the type.
 */
package com.calvodex.dsp.objects.schedule.reports;

public interface Reports {

}
