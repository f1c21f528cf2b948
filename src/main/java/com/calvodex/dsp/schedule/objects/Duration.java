/*
 * Groups the list of available frequencies with the one selected from it; Lombok generates its
 * constructors, builder and accessors.
 */
package com.calvodex.dsp.schedule.objects;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class Duration {
    private List<Frequency> frequencies;
    private Frequency selectedFrequency;
}
