/*
 * Builds a Swing window that collects a sender mail address, optional message, optional numeric
 * ticket ID, a set of logs and a date period, then passes them to LogsUploadHandler to compress
 * and upload. The constructor runs init first, because setUpProperties and setListeners both use
 * the components init creates. Clicking Upload turns the input into a JSON object, asks a yes/no
 * question, locks the form and runs the upload on a SwingWorker. Its done method reads the shared
 * uploadStatus object to pick the message to show. After a no-logs result the form is unlocked for
 * another try; any other result closes the window.
 */
package com.calvodex.adssp.server.support.logsupload.offlinemode;

import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.calvodex.adssp.server.support.logsupload.BonitasUpload;
import com.calvodex.adssp.server.support.logsupload.LogsUploadHandler;
import com.calvodex.adssp.server.support.utils.LogsUploadUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsUploadGUI extends JFrame
{
	/**
	 * Static so that the static getjEditorPane can read scanningText's background; each window's
	 * init reassigns both, so a second window would replace them for the first one as well.
	 */
	public static JLabel scanningText, selectedLoggers;
	ImageIcon loading;
	JLabel gifImg;
	JLayeredPane jLayeredPane;
	/**
	 * Replaced by the background task in callUploadHandler with the handler's result, and read on
	 * the event thread in done, which runs only after that task has finished.
	 */
	JSONObject uploadStatus;
	JLabel mailLabel, mailContentLabel;
	JLabel startDateLabel, endDateLabel, filterLabel, ticketIDLabel;
	JTextField ticketIDField;
	JLabel selectLogLabel;
	JLabel dateRangesLabel;
	JTextField mailTextField;
	JTextArea mailContentTextArea;
	JScrollPane mailContentTextAreaScroll;
	DatePicker datePicker1, datePicker2;
	DatePickerSettings datePickerSettings1, datePickerSettings2;
	JComboBox dateRangesComboBox;
	JScrollPane scrollPane;
	JButton uploadButton;
	JListCheckBox jListCheckBox;
	JScrollPane notes;
	BasicArrowButton arrowForLoggers;
	ImageIcon logo;
	/**
	 * Placeholder shown in selectedLoggers before any log is chosen; JListCheckBox is given the
	 * same text along with that label.
	 */
	String defaultFieldValue = "--select logs--";
	Font headingFont = new Font("Dialog", Font.BOLD, 12);
	Font fieldFont = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * Position of "Custom Range" in the dateRanges array built in init; getDatesLongValue compares
	 * the combo's selected index with it, so reordering that array means changing this value too.
	 */
	static final int CUSTOM_RANGE_DATE = 7;

	/**
	 * The order matters: init creates the components that the other two calls position and wire
	 * up, and the fields are still null before it runs.
	 */
	public LogsUploadGUI()
	{
		init();
		setUpProperties();
		setListeners();

	}

	/**
	 * The frame's layered pane has no layout manager, so every component needs explicit pixel
	 * bounds before it is added, or it will not appear.
	 */
	private void setUpProperties()
	{
		mailLabel.setBounds(50, 50, 100, 30);
		mailLabel.setFont(headingFont);
		jLayeredPane.add(mailLabel);
		mailTextField.setFont(fieldFont);
		mailTextField.setBounds(150, 50, 350, 35);
		mailTextField.setBorder(setCustomBorder());
		mailTextField.setToolTipText("Please enter the mail address");
		jLayeredPane.add(mailTextField);
		mailContentLabel.setBounds(50, 110, 100, 30);
		mailContentLabel.setFont(headingFont);
		jLayeredPane.add(mailContentLabel);
		mailContentTextArea.setLineWrap(true);
		mailContentTextArea.setFont(fieldFont);
		mailContentTextArea.setBorder(setCustomBorder());
		mailContentTextArea.setToolTipText("Please describe your issue or query here");
		mailContentTextAreaScroll.setBorder(null);
		mailContentTextAreaScroll.setBounds(150, 110, 350, 100);
		jLayeredPane.add(mailContentTextAreaScroll);
		ticketIDLabel.setBounds(50, 235, 100, 30);
		ticketIDLabel.setFont(headingFont);
		jLayeredPane.add(ticketIDLabel);
		ticketIDField.setFont(fieldFont);
		ticketIDField.setBounds(150, 235, 350, 35);
		ticketIDField.setBorder(setCustomBorder());
		ticketIDField.setToolTipText("If you have ticket ID, enter here");
		jLayeredPane.add(ticketIDField);
		filterLabel.setFont(headingFont);
		filterLabel.setBounds(50, 310, 150, 30);
		jLayeredPane.add(filterLabel);
		selectLogLabel.setBounds(50, 350, 100, 30);
		selectLogLabel.setFont(headingFont);
		jLayeredPane.add(selectLogLabel);
		// The label is styled to look like a drop-down field; setOpaque(true) is needed, or a
		// JLabel does not paint its white background.
		selectedLoggers.setBounds(150, 350, 200, 30);
		selectedLoggers.setFont(headingFont);
		selectedLoggers.setBorder(setCustomBorder());
		selectedLoggers.setBackground(Color.WHITE);
		selectedLoggers.setOpaque(true);
		selectedLoggers.setCursor(new Cursor(Cursor.HAND_CURSOR));
		selectedLoggers.setText(defaultFieldValue);
		jLayeredPane.add(selectedLoggers);
		arrowForLoggers.setBounds(350, 350, 30, 30);
		arrowForLoggers.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLayeredPane.add(arrowForLoggers, "South");
		// The log list sits just below the selected-logs field (y 350 + height 30 = 380) and, at
		// 100 pixels tall, covers the period row at y 400 while open, so it starts hidden.
		scrollPane.setBounds(150, 380, 230, 100);
		scrollPane.setFocusable(false);
		scrollPane.setFont(fieldFont);
		scrollPane.setVisible(false);
		jLayeredPane.add(scrollPane);
		dateRangesLabel.setBounds(50, 400, 100, 30);
		dateRangesLabel.setFont(headingFont);
		jLayeredPane.add(dateRangesLabel);
		dateRangesComboBox.setBounds(150, 400, 230, 30);
		dateRangesComboBox.setFocusable(false);
		// Index 2 is "Last 7 Days", the default period.
		dateRangesComboBox.setSelectedIndex(2);
		dateRangesComboBox.setBorder(new LineBorder(Color.LIGHT_GRAY));
		dateRangesComboBox.setFont(UIManager.getFont("ComboBox.font"));
		dateRangesComboBox.setLightWeightPopupEnabled(true);
		dateRangesComboBox.setBackground(Color.WHITE);
		dateRangesComboBox.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The custom UI gives the combo a plain south arrow and a popup with a grey line border.
		dateRangesComboBox.setUI(new BasicComboBoxUI()
		{
			@Override
			protected JButton createArrowButton()
				{
					return new BasicArrowButton(BasicArrowButton.SOUTH);
				}

			@Override
			protected ComboPopup createPopup()
				{
					BasicComboPopup basicComboPopup = new BasicComboPopup(comboBox);
					basicComboPopup.setBorder(new LineBorder(Color.GRAY));
					return basicComboPopup;
				}
		});
		jLayeredPane.add(dateRangesComboBox);
		startDateLabel.setBounds(50, 450, 100, 30);
		startDateLabel.setFont(headingFont);
		// The start and end date rows stay hidden until "Custom Range" is chosen;
		// setDatePickerVisible shows both rows together.
		startDateLabel.setVisible(false);
		jLayeredPane.add(startDateLabel);
		datePicker1.setBounds(150, 450, 230, 30);
		datePickerSettings1.setFirstDayOfWeek(DayOfWeek.MONDAY);
		datePickerSettings1.setSizeDatePanelMinimumHeight(30);
		datePickerSettings1.setSizeDatePanelMinimumWidth(30);
		datePicker1.setVisible(false);
		jLayeredPane.add(datePicker1);
		endDateLabel.setBounds(50, 500, 100, 30);
		endDateLabel.setFont(headingFont);
		endDateLabel.setVisible(false);
		jLayeredPane.add(endDateLabel);
		datePicker2.setBounds(150, 500, 230, 30);
		datePickerSettings2.setFirstDayOfWeek(DayOfWeek.MONDAY);
		datePickerSettings2.setSizeDatePanelMinimumHeight(30);
		datePickerSettings2.setSizeDatePanelMinimumWidth(30);
		datePicker2.setVisible(false);
		jLayeredPane.add(datePicker2);
		uploadButton.setBounds(220, 550, 170, 30);
		uploadButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		uploadButton.setBorderPainted(false);
		uploadButton.setFocusable(false);
		jLayeredPane.add(uploadButton);
		// The status text and the animated image are shown only while an upload runs; done hides
		// them again.
		scanningText.setBounds(220, 590, 80, 30);
		scanningText.setVisible(false);
		jLayeredPane.add(scanningText);
		gifImg.setBounds(300, 590, 90, 30);
		gifImg.setVisible(false);
		jLayeredPane.add(gifImg);
		notes.setBounds(10, 630, 560, 130);
		jLayeredPane.add(notes);
		notes.setBackground(scanningText.getBackground());

	}

	/**
	 * Creates the frame settings and every component; both images are loaded from the folder named
	 * by the IMAGE_PATH system property.
	 */
	private void init()
	{
		setTitle("LogsUpload Toolkit");
		setSize(600, 820);
		setLocationRelativeTo(null);
		logo = new ImageIcon(String.valueOf(new File(System.getProperty("IMAGE_PATH") + File.separator + "adsspFavicon.jpg")));
		setIconImage(logo.getImage());

		// Must be created before getjEditorPane is called a few lines later, because that static
		// method reads this label's background.
		scanningText = new JLabel();
		loading = new ImageIcon(String.valueOf(new File(System.getProperty("IMAGE_PATH") + File.separator + "progressbar.gif")));
		gifImg = new JLabel(loading, JLabel.CENTER);
		jLayeredPane = getLayeredPane();
		uploadStatus = new JSONObject();
		mailLabel = new JLabel("*Your Mail");
		mailTextField = new JTextField();
		ticketIDLabel = new JLabel("Ticket ID");
		ticketIDField = new JTextField();
		mailContentLabel = new JLabel("Mail Content");
		mailContentTextArea = new JTextArea(3, 45);
		mailContentTextAreaScroll = new JScrollPane(mailContentTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		filterLabel = new JLabel("APPLY FILTERS");
		selectLogLabel = new JLabel("*Select Logs");
		selectedLoggers = new JLabel();
		// The check-box list is built from LogsUploadUtil.loggersListOption and handed
		// selectedLoggers and the placeholder; the form only shows, hides and enables its scroll
		// pane.
		jListCheckBox = new JListCheckBox(LogsUploadUtil.loggersListOption, selectedLoggers, defaultFieldValue, "All Logs", false);
		scrollPane = jListCheckBox.getScrollPane();
		startDateLabel = new JLabel("Start Date");
		datePicker1 = new DatePicker();
		datePicker2 = new DatePicker();
		datePickerSettings1 = new DatePickerSettings();
		datePickerSettings2 = new DatePickerSettings();
		endDateLabel = new JLabel("End Date");
		dateRangesLabel = new JLabel("Choose Period");
		// The order is relied on: getStartAndEndTime receives the selected index, and index 7 must
		// stay "Custom Range" to match CUSTOM_RANGE_DATE.
		String[] dateRanges = {"Today", "Yesterday", "Last 7 Days", "Last 30 Days", "This month", "Last month", "All Dates", "Custom Range"};
		dateRangesComboBox = new JComboBox(dateRanges);
		JEditorPane editorPane = getjEditorPane();
		notes = new JScrollPane(editorPane);
		uploadButton = new JButton("Upload");
		arrowForLoggers = new BasicArrowButton(BasicArrowButton.SOUTH);
	}

	/**
	 * Builds the read-only HTML note shown at the bottom of the window; its link opens in the
	 * system browser only where Desktop is supported, and otherwise the click does nothing.
	 */
	private static JEditorPane getjEditorPane()
	{
		JEditorPane editorPane = new JEditorPane("text/html",
				"<html><body><ul><strong>Note:</strong>" +
						"<li>Your files will be uploaded to the Bonitas customer file upload tool. Your data will be kept confidential and used only for debugging purposes." +
						"  <a href=" + BonitasUpload.readMeUrl + ">Learn more</a></li>" +
						"<li>If High Availability or Load Balancing is enabled for ADSelfService Plus, the log files on each server or node should be uploaded separately.</li>" +
						"</ul></body></html>");
		// A JEditorPane only fires hyperlink events while it is not editable, so this call is what
		// makes the link clickable.
		editorPane.setEditable(false);
		editorPane.setBackground(scanningText.getBackground());
		editorPane.addHyperlinkListener(e -> {
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
			{
				if (Desktop.isDesktopSupported())
				{
					Desktop desktop = Desktop.getDesktop();
					try
					{
						desktop.browse(e.getURL().toURI());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		});
		return editorPane;
	}

	private void setListeners()
	{
		// Item events fire for both the deselected and the newly selected entry, but each call
		// reads the current selection, so the pair of events ends in the right state.
		dateRangesComboBox.addItemListener(e -> setDatePickerVisible(Objects.equals(dateRangesComboBox.getSelectedItem(), "Custom Range")));
		uploadButton.addActionListener(actionEvent -> {
			// Closes the log list first so it does not stay open over the dialogs that follow.
			scrollPane.setVisible(false);
			JSONObject inputJsonObject = validateGivenData();
			if (inputJsonObject != null)
			{
				int isConsentAccepted = askingConsent();
				// showConfirmDialog returns 0 for Yes, 1 for No and -1 when the dialog is closed;
				// closing cancels the upload, while No still uploads with USER_CONSENT set to
				// false.
				if (isConsentAccepted != -1)
				{
					scanningText.setText("initializing");
					scanningText.setVisible(true);
					gifImg.setVisible(true);
					// Locks the form before the background task starts, so a second click cannot
					// start another upload.
					enableUploadButton(false);
					inputJsonObject.put("USER_CONSENT", isConsentAccepted == 0);
					callUploadHandler(inputJsonObject);
				}
			}
		});
		/////////////////////////////////////////////Allows only numbers (up to 19 digits) for ticket Id///////////////////////////////
		((AbstractDocument) ticketIDField.getDocument()).setDocumentFilter(new DocumentFilter()
		{
			// Rejects any text that is not all digits, then trims it to fit 19 characters.
			// Example: 17 digits present, nothing selected, "12345" pasted: overLimit = 17 + 5 -
			// 19 - 0 = 3, so only "12" is inserted. At 19 digits a typed digit gives overLimit 1,
			// becomes empty and inserts nothing. "12a" inserts nothing.
			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
				Matcher matcher = Pattern.compile("\\d*").matcher(text);
				if (!matcher.matches())
				{
					return;
				}
				int currentLength = fb.getDocument().getLength();
				int overLimit = (currentLength + text.length()) - 19 - length;
				if (overLimit > 0)
				{
					text = text.substring(0, text.length() - overLimit);
				}
				// An empty text, whether given empty or cut to nothing, skips super.replace, so
				// that call leaves the document unchanged.
				if (!text.isEmpty())
				{
					super.replace(fb, offset, length, text, attrs);
				}
			}
		});
		////////////////////////////////////////////Toggles the logs list when clicking the selected logs field or its arrow button////////////////
		selectedLoggers.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				// The scroll pane's enabled state is cleared by enableUploadButton during an
				// upload, so the list cannot be opened while the form is locked.
				if (scrollPane.isEnabled())
				{
					scrollPane.setVisible(!scrollPane.isVisible());
				}
			}
		});
		arrowForLoggers.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (scrollPane.isEnabled())
				{
					scrollPane.setVisible(!scrollPane.isVisible());
				}
			}
		});
		// Releasing the mouse over empty frame area closes the log list; clicks on child
		// components are handled by those components instead.
		jLayeredPane.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent mouseEvent)
			{
				scrollPane.setVisible(false);
			}
		});
	}

	/**
	 * Locks or unlocks every input together; the date pickers are changed only while the
	 * custom-range rows are visible, which is read from startDateLabel.
	 */
	private void enableUploadButton(boolean isEnabled)
	{
		mailTextField.setEnabled(isEnabled);
		mailContentTextArea.setEnabled(isEnabled);
		scrollPane.setEnabled(isEnabled);
		arrowForLoggers.setEnabled(isEnabled);
		selectedLoggers.setEnabled(isEnabled);
		dateRangesComboBox.setEnabled(isEnabled);
		ticketIDField.setEnabled(isEnabled);
		if (startDateLabel.isVisible())
		{
			datePicker1.setEnabled(isEnabled);
			datePicker2.setEnabled(isEnabled);
		}
		uploadButton.setEnabled(isEnabled);
		// A new JButton's background is used to restore the default look when the button is
		// unlocked.
		uploadButton.setBackground(isEnabled ? new JButton().getBackground() : Color.LIGHT_GRAY);
		uploadButton.setCursor(new Cursor(isEnabled ? Cursor.HAND_CURSOR : Cursor.WAIT_CURSOR));
	}

	private void setDatePickerVisible(boolean isVisible)
	{
		startDateLabel.setVisible(isVisible);
		endDateLabel.setVisible(isVisible);
		datePicker1.setVisible(isVisible);
		datePicker2.setVisible(isVisible);
	}

	/**
	 * Runs compressAndUploadLogs off the event thread, then done on the event thread picks a
	 * message from the result. An eSTATUS key (error) is checked before sSTATUS (success), and
	 * both are matched by substring, so a value only has to contain the marker text.
	 */
	private void callUploadHandler(JSONObject inputJsonObject)
	{
		new SwingWorker<Void, String>()
		{
			@Override
			protected Void doInBackground()
			{
				uploadStatus = LogsUploadHandler.compressAndUploadLogs(inputJsonObject, false);
				return null;
			}

			@Override
			protected void done()
			{
				scanningText.setVisible(false);
				gifImg.setVisible(false);
				boolean noLogsFound = false;
				JEditorPane optionPaneMsg = null;
				if (uploadStatus.has("eSTATUS"))
				{
					if (uploadStatus.getString("eSTATUS").contains("zip_gen_failed"))
					{
						optionPaneMsg = new JEditorPane("text/html", "<hml><body>An expected error occurred while collecting log files</body></html>");
					}
					else if (uploadStatus.getString("eSTATUS").contains("could_not_upload"))
					{
						optionPaneMsg = new JEditorPane("text/html",
								"<html><body><h2 style=\"color:red\">An unexpected error occurred while uploading your logs</h2>"
										+ "1.You can find the compressed log file at &lt;INSTALLATION_DIRECTORY&gt;/logs/archive/" +
										uploadStatus.get("fileName") + "<br/>" + "2.Please click <a href=\"https://files.example/#to=support@product.example\"" +
										">here</a> to upload the file manually to Bonitas.</body></html>");
						optionPaneMsg.addHyperlinkListener(e -> {
							if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
							{
								if (Desktop.isDesktopSupported())
								{
									Desktop desktop = Desktop.getDesktop();
									try
									{
										desktop.browse(e.getURL().toURI());
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
								}
							}
						});
					}
					else if (uploadStatus.getString("eSTATUS").contains("no_log_found"))
					{
						optionPaneMsg = new JEditorPane("text/html",
								"<html><body>No log(s) found for the selected criteria. Please recheck the specifications and try again.</body></html>");
						// This is the only outcome that keeps the window open, so the user can
						// change the filters and try again.
						noLogsFound = true;
					}
					else
					{
						optionPaneMsg = new JEditorPane("text/html", "<html><body>Failed in " + uploadStatus.getString("eSTATUS") + "</body></html>");
					}
					uploadStatus.remove("eSTATUS");
				}
				else if (uploadStatus.has("sSTATUS"))
				{
					if (uploadStatus.get("sSTATUS").toString().contains("upload_log_success"))
					{
						optionPaneMsg = new JEditorPane("text/html",
								"<html><body><h2 style=\"color:green\">Uploaded successfully.</h2>" +
										"Your logs have been uploaded to the Bonitas customer file upload tool.</body></html>");
					}
					uploadStatus.remove("sSTATUS");
				}
				else
				{
					optionPaneMsg = new JEditorPane("text/html", "<html><body>An unexpected error occurred. Please try again later</body></html>");
				}
				if (optionPaneMsg != null)
				{
					optionPaneMsg.setEditable(false);
					optionPaneMsg.setBackground(scanningText.getBackground());
				}
				JOptionPane.showMessageDialog(jLayeredPane, optionPaneMsg);
				// Closing with dispose does not fire windowClosing, so the System.exit listener
				// set in main is not reached on this path.
				if (noLogsFound)
				{
					enableUploadButton(true);
				}
				else
				{
					dispose();
				}
			}
		}.execute();
	}

	/**
	 * Checks run in order: mail address, period, date bounds, selected logs. The first failure
	 * shows a message and returns null, which makes the Upload handler stop before asking for
	 * consent.
	 */
	private JSONObject validateGivenData()
	{
		if (!StrUtil.isValidEmailID(mailTextField.getText()))
		{
			showInvalidMessage("Please enter the valid email address");
			return null;
		}
		String dates = getDatesLongValue();
		if (dates == null)
		{
			showInvalidMessage("Please enter the valid date");
			return null;
		}
		// getDatesLongValue returns the start and end times separated by one space, so index 0 is
		// the start and index 1 the end.
		long startDateLong = Long.parseLong(dates.split(" ")[0]);
		long endDateLong = Long.parseLong(dates.split(" ")[1]);
		if (!checkTheGivenDateIsValid(startDateLong, endDateLong))
		{
			showInvalidMessage("Please enter the valid date");
			return null;
		}
		JSONArray loggersList = jListCheckBox.getSelectedLogs();
		if (loggersList.isEmpty())
		{
			showInvalidMessage("Please select the required log files and initiate the upload.");
			return null;
		}
		JSONObject inputJson = new JSONObject();
		inputJson.put("FROM_ADDRESS", mailTextField.getText());
		// Stores an empty string when there is no message, so MAIL_CONTENT is always present.
		inputJson.put("MAIL_CONTENT", (mailContentTextArea.getText() != null && !mailContentTextArea.getText().isEmpty() ? mailContentTextArea.getText() : ""));
		inputJson.put("START_TIME", startDateLong);
		inputJson.put("END_TIME", endDateLong);
		inputJson.put("SELECTED_LOGGERS", loggersList);
		String ticketID = ticketIDField.getText();
		// TICKET_ID is added only when something was typed; the document filter keeps it to at
		// most 19 digits.
		if (!ticketID.isEmpty())
		{
			inputJson.put("TICKET_ID", ticketID);
		}
		return inputJson;
	}

	/**
	 * With a null parent the dialog is centred on the screen instead of the frame.
	 */
	private int askingConsent()
	{
		String message = "Allow ADSelfService Plus to gather product usage information? The data will include details such as the number of objects. " +
				"It will only be used for statistical and analytical purposes.";
		return javax.swing.JOptionPane.showConfirmDialog(null, message,
				"Confirmation", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Returns "start end" as two numbers joined by a space, or null when a custom date is missing.
	 * A missing picker date becomes "0L", which the contains check turns into null; for example,
	 * only a start date picked gives "<start> 0L", then null and "Please enter the valid date".
	 */
	private String getDatesLongValue()
	{
		String dates;
		int dateRangeIndex;
		if ((dateRangeIndex = dateRangesComboBox.getSelectedIndex()) != CUSTOM_RANGE_DATE)
		{
			dates = LogsUploadUtil.getStartAndEndTime(dateRangesComboBox.getSelectedIndex());
		}
		else
		{
			dates = (datePicker1.getDate() != null ? TimeZoneUtil.getTime(datePicker1.getDate().toString()) : "0L") + " " +
					(datePicker2.getDate() != null ? TimeZoneUtil.getTime(datePicker2.getDate().toString()) : "0L");
			if (dates.contains("0L"))
			{
				dates = null;
			}
		}
		return dates;
	}

	/**
	 * Returns a new border for each field: a 2-pixel light grey rounded line with 5 pixels of
	 * padding on the top and left inside it.
	 */
	private Border setCustomBorder()
	{
		Border rounded = new LineBorder(new Color(210, 210, 210), 2, true);
		Border empty = new EmptyBorder(5, 5, 0, 0);
		return new CompoundBorder(rounded, empty);
	}

	private void showInvalidMessage(String errorMessage)
	{
		JOptionPane.showMessageDialog(jLayeredPane, errorMessage);
	}

	/**
	 * Accepts the pair only when both values are non-negative, neither is later than the current
	 * time, and the start is not after the end; equal values, such as one chosen day, pass.
	 */
	private boolean checkTheGivenDateIsValid(long date1, long date2)
	{
		long currLong = Calendar.getInstance().getTime().getTime();
		if (date1 < 0 || date2 < 0 || (currLong < date1 || currLong < date2))
		{
			return false;
		}
		else
		{
			return date1 <= date2;
		}
	}

	/**
	 * Builds and shows the window on the event thread; closing it with the title-bar button ends
	 * the whole JVM through System.exit.
	 */
	public static void main(String[] args)
	{
		EventQueue.invokeLater(() -> {
			LogsUploadGUI logsUploadGUI = new LogsUploadGUI();
			logsUploadGUI.setVisible(true);
			logsUploadGUI.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent windowEvent)
				{
					System.exit(0);
				}
			});
		});
	}
}
