package com.calvodex.dsp.riskanalysis.classification.functions.fileattributes;

import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;
import com.calvodex.dsp.riskanalysis.classification.functions.criteria.ProfileCriteriaMatcher;
import com.calvodex.dsp.riskanalysis.classification.functions.criteria.ProfileCriteriaMatcherImpl;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.ProfileRepositoryImpl;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.RuleSetRepository;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.RuleSetRepositoryImpl;
import com.calvodex.dsp.riskanalysis.classification.objects.ClassifiedTaskInfo;
import com.calvodex.dsp.riskanalysis.classification.objects.FiletoClassifyInfo;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationLabel;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAEventProcessing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.json.JSONArray;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

public class FileClassificationManagerImpl {

    private RuleSetRepository ruleSetRepository;

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    private FiletoClassifyInfo filetoClassifyInfo;

    private ProfileCriteriaMatcher profileCriteriaMatcher;

    public FileClassificationManagerImpl(FiletoClassifyInfo filetoClassifyInfo) {
        this.filetoClassifyInfo = filetoClassifyInfo;
        ruleSetRepository = RuleSetRepositoryImpl.getInstance();
        profileCriteriaMatcher = ProfileCriteriaMatcherImpl.getInstance();
    }

    public ClassifiedTaskInfo classifyFile() {
        ClassifiedTaskInfo classifiedTaskInfo = new ClassifiedTaskInfo();
        try {
            doAction();
            logger.log(Level.FINE, "impersonation finished for Classifying file: " + filetoClassifyInfo.getFileName());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while classifying file: " + filetoClassifyInfo.getFileName(), ex);
        }
        return classifiedTaskInfo;
    }

    public boolean initiateTikaProcess(FiletoClassifyInfo filetoClassifyInfo) throws Exception {

        File file = new File(filetoClassifyInfo.getFileName());
        long lastModified = file.lastModified();
        boolean isClassified = Boolean.FALSE;
        try {
            String value = filetoClassifyInfo.getMimeType();
            if (value.equalsIgnoreCase("application/pdf")) {
                PDDocument document = PDDocument.load(file);
                if (!document.isEncrypted()) {
                    PDDocumentInformation info = document.getDocumentInformation();
                    info.setCustomMetadataValue("dsp-classification-label", filetoClassifyInfo.getClassificationProfile().getLabel().getName());
                    document.save(file);
                    isClassified = Boolean.TRUE;
                    logger.log(Level.FINE, " classified pdf file  " + filetoClassifyInfo.getFileName() + "  with label name  " + filetoClassifyInfo.getClassificationProfile().getLabel().getName());
                }
                if(!isClassified) {
                    logger.log(Level.INFO, "File " + filetoClassifyInfo.getFileName() + "is Encrypted with empty password. So we won't classify this type of files.");
                }
                document.close();
            } else if (value.contains("officedocument.spreadsheetml") /*.xlsx*/ || value.contains("vnd.openxmlformats-officedocument.wordprocessingml.document") /*.docx*/||
                    value.contains("application/vnd.ms-excel.sheet.binary.macroenabled.12") /*.xlsb*/) {
                OPCPackage pkg = OPCPackage.open(file);
                POIXMLProperties props = new POIXMLProperties(pkg);
                POIXMLProperties.CustomProperties custProp = props.getCustomProperties();
                CTProperties properties = custProp.getUnderlyingProperties();
                for (int i = 0; i < properties.sizeOfPropertyArray(); i++) {
                    CTProperty eachProperty = properties.getPropertyArray(i);
                    String propertyName = eachProperty.getName();
                    if ("dsp-classification-label".equals(propertyName.trim())) {
                        properties.removeProperty(i);
                    }
                }
                custProp.addProperty("dsp-classification-label", filetoClassifyInfo.getClassificationProfile().getLabel().getName());
                props.commit();
                pkg.close();
                isClassified = Boolean.TRUE;
                logger.log(Level.FINE, " classified file  " + filetoClassifyInfo.getFileName() + "  with label name  " + filetoClassifyInfo.getClassificationProfile().getLabel().getName());

            } else if (value.equals("application/vnd.ms-excel") || value.contains("application/msword")) {
                POIFSFileSystem poifs;
                try (FileInputStream fis = new FileInputStream(filetoClassifyInfo.getFileName())) {
                    poifs = new POIFSFileSystem(fis);
                    DocumentSummaryInformation dsi = (DocumentSummaryInformation) PropertySetFactory.create(poifs.getRoot(), "\u0005DocumentSummaryInformation");

                    CustomProperties customProps = dsi.getCustomProperties();
                    if (customProps == null) {
                        customProps = new CustomProperties();
                    }
                    customProps.put("dsp-classification-label", filetoClassifyInfo.getClassificationProfile().getLabel().getName());
                    dsi.setCustomProperties(customProps);
                    dsi.write(poifs.getRoot(), "\u0005DocumentSummaryInformation");
                }
                try (FileOutputStream fos = new FileOutputStream(filetoClassifyInfo.getFileName())) {
                    poifs.writeFilesystem(fos);
                    poifs.close();
                }
                isClassified = Boolean.TRUE;
            }
            if (isClassified) {
                file.setLastModified(lastModified);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while classifying file - " + filetoClassifyInfo.getFileName() + " - " + e);
            e.printStackTrace();
        }
        return isClassified;
    }

    public boolean checkForProfiles(FiletoClassifyInfo fileClassifyInfo) {
        try {
            List<ClassificationProfile> classificationProfiles = ProfileRepositoryImpl.getInstance().getProfilesList();
            classificationProfiles.sort((p1, p2) -> (int) (p1.getPriorityId() - p2.getPriorityId()));
            for (ClassificationProfile profile : classificationProfiles) {
                if (profile.isEnabled() && fileClassifyInfo.getClassificationProfile() == null) {
                    if (checkForMatch(profile, fileClassifyInfo)) {
                        profile.getLabel().setName(getFullLabelPath(profile.getLabel()));
                        fileClassifyInfo.setClassificationProfile(profile);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while Checking classification profile for file: " + filetoClassifyInfo.getFileName(), ex);
        }
        return fileClassifyInfo.getClassificationProfile() != null;
    }

    private String getFullLabelPath(ClassificationLabel label) throws Exception {
        String labelname = label.getName();
        ClassificationLabel parentlabel = label.getParentLabel();
        Map<String, Boolean> visitedMap = new HashMap<>();
        while (parentlabel != null && visitedMap.get(parentlabel.getName()) == null) {
            labelname = parentlabel.getName() + File.separator + labelname;
            visitedMap.put(parentlabel.getName(), Boolean.TRUE);
            if (parentlabel.getParentLabel() == null) {
                break;
            }
            parentlabel = parentlabel.getParentLabel();
        }
        return labelname;
    }

    private Boolean checkForMatch(ClassificationProfile profile, FiletoClassifyInfo fileToClassifyInfo) throws Exception {

        return profileCriteriaMatcher.matchProfile(fileToClassifyInfo, profile);
    }

    public void updateDERecord(RAEntityFindings findings, String labelName) throws Exception {
        JSONArray array = findings.getDEIncidentArray();
        for (int i = 0; i < array.length(); i++) {
            JSONArray eachData = (JSONArray) array.get(i);
            eachData.put(RAConstants.RaIncidents.CLASSIFICATION_LABEL.intValue(), labelName);
        }
    }

    public boolean doAction() {
        //classify the file
        boolean isClassified = Boolean.FALSE;
        logger.log(Level.FINE, "started classifying file " + filetoClassifyInfo.getFileName());
        if (checkForProfiles(filetoClassifyInfo)) {
            try {
                isClassified = initiateTikaProcess(filetoClassifyInfo);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while classifying file: " + filetoClassifyInfo.getFileName(), ex);
            }
        }
        try {
            RAEntityFindings raFindingsData = filetoClassifyInfo.getRaEntityFindings();
            String profileName = "-";
            if (isClassified) {
                profileName = filetoClassifyInfo.getClassificationProfile().getLabel().getName();
            }
            updateDERecord(raFindingsData, profileName);
            RAEventProcessing.getInstance().getIncidentCacher().addEvent(raFindingsData.getDEIncidentArray());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while dumping into DE, file: " + filetoClassifyInfo.getFileName(), ex);
        }

        logger.log(Level.FINE, "Finished classifying file " + filetoClassifyInfo.getFileName());
        return true;
    }

    public RuleSetRepository getRuleSetRepository() {
        return ruleSetRepository;
    }

    public FiletoClassifyInfo getFiletoClassifyInfo() {
        return filetoClassifyInfo;
    }

    public ProfileCriteriaMatcher getProfileCriteriaMatcher() {
        return profileCriteriaMatcher;
    }

    public void setRuleSetRepository(RuleSetRepository ruleSetRepository) {
        this.ruleSetRepository = ruleSetRepository;
    }

    public void setFiletoClassifyInfo(FiletoClassifyInfo filetoClassifyInfo) {
        this.filetoClassifyInfo = filetoClassifyInfo;
    }

    public void setProfileCriteriaMatcher(ProfileCriteriaMatcher profileCriteriaMatcher) {
        this.profileCriteriaMatcher = profileCriteriaMatcher;
    }
}
