/* Stand-in for the platform's table-view result. */
package com.adventnet.customview;

public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    /** The view's model, a CVTableModel for table views. */
    public Object getModel() {
        return model;
    }
}
