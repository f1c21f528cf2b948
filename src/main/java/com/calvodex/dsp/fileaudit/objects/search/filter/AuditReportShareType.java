package com.calvodex.dsp.fileaudit.objects.search.filter;

/**
 *
 * Enum to maintain audit report share type constants
 */
public enum AuditReportShareType {
    /**
     * The ids 1 to 3 are the values returned by getValue. The strings are i18n keys, not display
     * text.
     */
    OWNER_ONLY(1L, "dsp.fileAudit.config.report.owner_only"),
    SPECIFIC_USER(2L, "dsp.fileAudit.config.report.specific_user"),
    ALL_USER(3L, "dsp.fileAudit.config.report.all_user");
    private Long id;
    private String name;

    private AuditReportShareType(Long value, String name) {
        id = value;
        this.name = name;
    }

    /**
     *
     * @return Long value of report sharing type
     */
    public Long getValue() {
        return id;
    }

    /**
     *
     * @return i18n key of report sharing type
     */
    public String getI18nName() {
        return name;
    }
}
