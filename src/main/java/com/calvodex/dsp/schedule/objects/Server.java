/*
 * A scheduled server's name, ids, a single category and a category list, with Lombok getters and
 * setters only.
 */
package com.calvodex.dsp.schedule.objects;

import com.calvodex.dsp.schedule.objects.reports.categories.Category;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;

@Getter
@Setter
public class Server {
    private String serverName;
    private long serverId;
    private long dspScheduleId;
    private Category category;
    private ArrayList<Category> categories;
}
