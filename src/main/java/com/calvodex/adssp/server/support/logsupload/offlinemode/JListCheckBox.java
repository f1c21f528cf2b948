/*
 * Builds a scroll pane with a column of check boxes as the row header and logger names as the
 * viewport, so each box sits beside its name. Row 0 is the "select all" entry. A click on either
 * list toggles that row through getDescListener, which keeps row 0 in step with the other rows and
 * writes either allSelectionFieldValue or a comma-joined list of checked names into fieldLabel.
 * Checked state lives in the CheckBox model objects, and CheckBoxRenderer only mirrors it.
 */
package com.calvodex.adssp.server.support.logsupload.offlinemode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.json.JSONArray;

public class JListCheckBox 
{
    JList listCheckBox;
    JScrollPane scrollPane;
    JList listDescription;
    JLabel fieldLabel;
    String defaultFieldValue = "--select value--";
    String allSelectionFieldValue = "All selection";
    /**
     * Static, so a value set by any instance's five-argument constructor becomes the initial
     * checked state of every CheckBox created afterwards, in any instance.
     */
    public static boolean isReqChecked =  true;
    Font fieldFont = new Font("DialogInput", Font.PLAIN, 12);
    /**
     * Number of rows including the "select all" row; length - 1 is the count of real entries.
     */
    int length;

    public JListCheckBox(JSONArray loggersList, JLabel fieldValue, String defaultValue, String allSelectionValue, boolean isChecked) 
    {
    	defaultFieldValue = defaultValue;
		fieldLabel = fieldValue;
		allSelectionFieldValue = allSelectionValue;
		isReqChecked = isChecked;
		init(loggersList);
	    setProperties();
		setListeners();
    }
    public JListCheckBox(JSONArray loggersList) 
    {
    	init(loggersList);
		setProperties();
		setListeners();
    }
    
    /**
     * The description list and the check box list are built with the same number of rows, so index
     * i refers to the same logger in both.
     */
    public void init(JSONArray loggersList)
    {
    	listDescription = new JList(getValueFromArray(loggersList));
		listDescription.setFocusable(false);
		length = loggersList.length();
		listCheckBox = new JList(buildCheckBoxes(length));
		scrollPane = new JScrollPane();
    }
    
    private void setProperties()
    {
    	listCheckBox.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listCheckBox.setCellRenderer(new CheckBoxRenderer());
		// Both lists use a fixed 25-pixel row height so the rows in the header and the viewport
		// stay level.
		listCheckBox.setFixedCellWidth(25);
		listCheckBox.setFixedCellHeight(25);
		listDescription.setFixedCellHeight(25);
		listDescription.setFixedCellWidth(60);
		listDescription.setFocusable(false);
		listDescription.setSelectionBackground(Color.WHITE);
		listDescription.setSelectionForeground(Color.BLUE);
		listDescription.setOpaque(true);
		scrollPane.setRowHeaderView(listCheckBox);
		scrollPane.setViewportView(listDescription);
    }
    
    private void setListeners()
    {
    	listDescription.addMouseListener(new MouseAdapter() 
    	{
			@Override
			public void mouseClicked(MouseEvent mouseEvent) 
			{
				getDescListener(listDescription.locationToIndex(mouseEvent.getPoint()));
			}
		});
    	
    	listCheckBox.addMouseListener(new MouseAdapter() 
    	{
			@Override
			public void mouseClicked(MouseEvent mouseEvent) 
			{
				getDescListener(listCheckBox.locationToIndex(mouseEvent.getPoint()));
			}
		});
    }
    
    /**
     * Returns checked row indexes, including 0 when the "select all" box is checked.
     */
    public JSONArray getSelectedLogs()
    {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < listCheckBox.getModel().getSize(); i++) 
        {
            CheckBox item = (CheckBox) listCheckBox.getModel().getElementAt(i);
            if (item.isChecked()) 
            {
                jsonArray.put(i);
            }
        }
        return jsonArray;
    }
    
    public String getSelectedLogList()
    {
    	StringBuilder stringBuilder = new StringBuilder();
        // Starts at 1 to leave the "select all" row out of the text.
        for (int i = 1; i < listCheckBox.getModel().getSize(); i++) 
        {
            CheckBox item = (CheckBox) listCheckBox.getModel().getElementAt(i);
            if (item.isChecked()) 
            {
                stringBuilder.append(listDescription.getModel().getElementAt(i));
                stringBuilder.append(", ");
            }
        }
        if (stringBuilder.length() > 0) 
        {
        	// Trims the trailing ", ", so "a, b, " becomes "a, b".
        	return stringBuilder.substring(0, stringBuilder.length()-2);
        }
        // When nothing is checked, the label shows defaultFieldValue.
        return stringBuilder.append(defaultFieldValue).toString();
    }
    
    private void getDescListener(int selectedIndex) 
    {
        // locationToIndex returns -1 for an empty list, so such clicks are ignored.
        if (selectedIndex < 0) 
        {
            return;
        }
        // Index 0 is the "select all" entry
        if (selectedIndex == 0) 
        {
            CheckBox allLog = (CheckBox) listCheckBox.getModel().getElementAt(0);
            allLog.setChecked(!allLog.isChecked());
            boolean setSelected = allLog.isChecked;
            setSelection(setSelected);
        } 
        else
        {
            CheckBox item = (CheckBox) listCheckBox.getModel().getElementAt(selectedIndex);
            item.setChecked(!item.isChecked());
            int count = getCheckedCount();
            // With length 4 (select all plus three entries), checking the third entry makes count
            // 3, which equals 3, so row 0 becomes checked.
            checkAllLogOption(count == (length - 1));
        }
        // Recounted here because the "select all" branch did not compute a count.
        if (getCheckedCount() == (length - 1))
        {
        	fieldLabel.setText(allSelectionFieldValue);
        }
        else
        {
        	fieldLabel.setText(getSelectedLogList());
        }
        listCheckBox.repaint();
    }
    
    /**
     * Sets every real entry but leaves row 0 as it is.
     */
    public void setSelection(boolean setSelected)
    {
    	for (int i = 1; i < listCheckBox.getModel().getSize(); i++) 
    	{
            CheckBox item = (CheckBox) listCheckBox.getModel().getElementAt(i);
            item.setChecked(setSelected);
        }
    }
    
    /**
     * Writes only when the state differs from the requested one.
     */
    private void checkAllLogOption(boolean checked) 
    {
        CheckBox item = (CheckBox) listCheckBox.getModel().getElementAt(0);
        if (item.isChecked() != checked) 
        {
            item.setChecked(checked);
        }
    }
    
    /**
     * Counts checked rows from index 1, so the "select all" row is never included.
     */
    private int getCheckedCount()
    {
        int count = 0;
        for (int i = 1; i < listCheckBox.getModel().getSize(); i++) 
        {
        	CheckBox item = (CheckBox) listCheckBox.getModel().getElementAt(i);
            if (item.isChecked()) 
            {
                count++;
            }
        }
        return count;
    }
    
    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }
    
    /**
     * Element i must be a JSONObject keyed by its own index as a string; for example,
     * [{"0":"All"},{"1":"x"}] gives ["All","x"]. Any other shape makes getJSONObject or get throw
     * a JSONException.
     */
    private String[] getValueFromArray(JSONArray jsonArray)
    {
    	String[] array = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) 
        {
        	array[i] = jsonArray.getJSONObject(i).get(String.valueOf(i)).toString();
        }
        return array;
    }

    private CheckBox[] buildCheckBoxes(int totalItems) 
    {
        CheckBox[] checkBoxes = new CheckBox[totalItems];
        for (int counter = 0; counter < totalItems; counter++) 
        {
        	checkBoxes[counter] = new CheckBox();
        }
        return checkBoxes;
    }

    class CheckBox 
    {
        /**
         * Each box takes the static isReqChecked value when it is created, so the initial state
         * depends on the most recent constructor call.
         */
        private boolean isChecked = isReqChecked;
        
        public boolean isChecked()
        {
            return isChecked;
        }

        public void setChecked(boolean value) 
        {
        	isChecked = value;
        }
    }

    /**
     * One renderer component is reused for every row and only repainted with that row's state.
     */
    class CheckBoxRenderer extends JCheckBox implements ListCellRenderer 
    {
        public CheckBoxRenderer() 
        {
            setBackground(UIManager.getColor("List.textBackground"));
            setForeground(UIManager.getColor("List.textForeground"));
        }

        @Override
        public Component getListCellRendererComponent(JList listBox, Object obj, int currentindex, boolean isChecked, boolean hasFocus) 
        {
            // Shows the model's checked flag and ignores the list's own selection state, which
            // arrives in the parameter named isChecked.
            setSelected(((CheckBox) obj).isChecked());
            return this;
        }
    }
}
