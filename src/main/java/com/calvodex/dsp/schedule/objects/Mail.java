/*
 * Holds mail settings for a schedule: recipient, subject, message, zipping and a sending option.
 */
package com.calvodex.dsp.schedule.objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class Mail {
    private String mailId;
    private String subject;
    private String message;
    /**
     * The Lombok builder ignores these initializers, leaving placeHolder null and sending_options
     * 0.
     */
    String placeHolder = "test@test.com";
    private boolean zipFile;
    private int sending_options = 1;
}
