/*
 * Declares lookups of classification data sources (all of them, one by name, or all with those
 * mapped to a profile marked selected) and a step that stages a profile's source mappings into a
 * caller-supplied DataObject.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.repository;

import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.riskanalysis.classification.objects.FileScanSource;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;

import java.util.List;

public interface FileScanRepository {
    public List<FileScanSource> getScanSourceListsForProfile(long profileId) throws Exception;

    public FileScanSource getFileScanSourceByName(String sourceName) throws Exception;

    public List<FileScanSource> getScanSourceLists() throws Exception;

    public boolean SaveorUpdateScanResources(ClassificationProfile classificationProfile, DataObject dataObject) throws Exception;
}
