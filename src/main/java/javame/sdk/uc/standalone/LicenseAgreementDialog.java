/*
 * Modal dialog that shows the license of each package in a list and records whether the user
 * accepted. display sorts the packages by short name, loads the first license and blocks while the
 * dialog is visible. Picking another package in the combo box reloads the HTML pane from that
 * package's license stream, or from the bundled /license.txt when the package has none. Next stays
 * disabled until the accept checkbox is ticked. Next sets licenseApproved to true and Cancel or
 * Escape sets it to false; both hide the dialog and clear the checkbox, and callers read
 * isLicenseApproved after display returns.
 */
package javame.sdk.uc.standalone;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

public class LicenseAgreementDialog extends JDialog {

    private static final String STYLE_PLAIN = "plain";  //NOI18N
    private static final String STYLE_BOLD = "bold";    //NOI18N
    private JScrollPane jsp = null;
    private JEditorPane licenseTextArea = null;
    /**
     * Result that callers read after display returns. Closing the window through its frame leaves
     * it unchanged.
     */
    boolean licenseApproved = false;
    private JCheckBox checkBox = null;
    private JComboBox packagesList = null;

    public LicenseAgreementDialog(Window parent) {
        // Document modality blocks input to the owner's window hierarchy while the dialog is
        // shown.
        super(parent, UIUtils.getUIString("TITLE_LICENSE"), ModalityType.DOCUMENT_MODAL); //NOI18N
        initComponents();
    }

    /**
     * Closing through the window frame hides the dialog and unticks the checkbox, which disables
     * Next for the next showing. licenseApproved keeps its current value.
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        //hide dialog
        if (e.getID() == WindowEvent.WINDOW_CLOSING || e.getID() == WindowEvent.WINDOW_CLOSED) {
            setVisible(false);
            checkBox.setSelected(false);
        }
        super.processWindowEvent(e);
    }

    /**
     * Moves the caret and the viewport to the top, so each newly loaded license is shown from its
     * start.
     */
    private void resetScrollPosition() {
        licenseTextArea.setCaretPosition(0);
        jsp.getViewport().setViewPosition(new Point(0, 0));
    }

    public boolean isLicenseApproved() {
        return licenseApproved;
    }

    public void setLicenseApproved(boolean licenseApproved) {
        this.licenseApproved = licenseApproved;
    }

    private void initComponents() {
        JTextArea agreeTextArea = new JTextArea(UIUtils.getUIString("MSG_AgreeWithLicense")); //NOI18N
        agreeTextArea.setWrapStyleWord(true);
        agreeTextArea.setLineWrap(true);
        agreeTextArea.setRows(2);
        // The agree text uses this Monospaced 12-point font; the header uses the same family one
        // point larger.
        Font font = new Font("Monospaced", Font.PLAIN, 12);
        agreeTextArea.setFont(font);
        agreeTextArea.setOpaque(false);
        agreeTextArea.setEditable(false);
        agreeTextArea.setFocusable(false);
        JPanel contentPanel = new JPanel(new GridBagLayout());

        JTextPane headerTextPane = new JTextPane();
        StyledDocument doc = headerTextPane.getStyledDocument();
        // plain inherits the default style set to Monospaced at 13 points. bold inherits plain and
        // only adds bold, so the title is bold and the message after it is not.
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setFontFamily(def, font.getFamily());
        StyleConstants.setFontSize(def, font.getSize() + 1);
        Style s = doc.addStyle(STYLE_PLAIN, def);
        s = doc.addStyle(STYLE_BOLD, s);
        StyleConstants.setBold(s, true);
        try {
            // Each insert appends at the current end: first the bold title, then a line break,
            // then the message in plain.
            doc.insertString(doc.getLength(), getTitle(), doc.getStyle(STYLE_BOLD)); //NOI18N
            doc.insertString(doc.getLength(), "\n", doc.getStyle(STYLE_PLAIN)); //NOI18N
            doc.insertString(doc.getLength(), UIUtils.getUIString("MSG_ReadLicenseAgreements"), doc.getStyle(STYLE_PLAIN)); //NOI18N
        } catch (BadLocationException ex) {
        }

        headerTextPane.setBorder(null);
        headerTextPane.setEditable(false);
        headerTextPane.setFocusable(false);

        JPanel licensePanel = new JPanel(new GridBagLayout());
        licensePanel.add(headerTextPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 15, 5), 0, 0));
        licensePanel.setBackground(headerTextPane.getBackground());
        licensePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY.brighter()));

        licenseTextArea = createTextArea();
        checkBox = new JCheckBox(UIUtils.getUIString("LBL_AcceptLicenseAgreements")); //NOI18N
        // Both actions hide the dialog and untick the checkbox; they differ only in the value
        // stored in licenseApproved.
        AbstractAction agreeAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                licenseApproved = true;
                setVisible(false);
                checkBox.setSelected(false);
            }
        };
        UIUtils.initAction(agreeAction, "ACT_Next");
        AbstractAction disAgreeAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                licenseApproved = false;
                setVisible(false);
                checkBox.setSelected(false);
            }
        };
        UIUtils.initAction(disAgreeAction, "ACT_Cancel"); //NOI18N
        JButton agreeButton = new JButton(agreeAction);
        // Ties Next's enabled state to the checkbox, so unticking it after either action disables
        // Next again.
        checkBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int stateChange = e.getStateChange();
                if (stateChange == ItemEvent.SELECTED) {
                    agreeButton.setEnabled(true);
                } else if (stateChange == ItemEvent.DESELECTED) {
                    agreeButton.setEnabled(false);
                }
            }
        });


        JPanel listPanel = new JPanel(new GridBagLayout());
        listPanel.add(new JLabel(UIUtils.getUIString("LBL_Packages")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Starts empty; display replaces the model.
        packagesList = new JComboBox(new IPackage[0]);
        // Renders packages with the LBL_LicensePackage pattern, filled with short name and
        // version. Other values keep the default text.
        packagesList.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                //the list can contain any object
                if (value instanceof IPackage) {
                    final IPackage p = (IPackage) value;
                    setText(MessageFormat.format(UIUtils.getUIString("LBL_LicensePackage"), p.getShortName(), p.getVersion()));
                }
                return this;
            }
        });
        // Each selection change reloads the pane with the selected package's license.
        packagesList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setTextToTextArea((IPackage) packagesList.getSelectedItem());
            }
        });
        listPanel.add(packagesList, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        jsp = new JScrollPane(licenseTextArea);
        // The license pane spans both columns of the second row and takes all spare space in it.
        listPanel.add(jsp, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        contentPanel.add(licensePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(agreeTextArea, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
        // Only the package row has vertical weight, so any extra height goes to the license pane.
        contentPanel.add(listPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), 0, 0));
        contentPanel.add(checkBox, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        //the Next button stays disabled until the accept checkbox is checked
        agreeButton.setEnabled(false);
        JButton disagreeButton = new JButton(disAgreeAction);
        //sync button size
        int maxWidth = Math.max(disagreeButton.getPreferredSize().width, agreeButton.getPreferredSize().width);
        disagreeButton.setPreferredSize(new Dimension(maxWidth, disagreeButton.getPreferredSize().height));
        agreeButton.setPreferredSize(new Dimension(maxWidth, agreeButton.getPreferredSize().height));
        // Glue columns of equal weight on both sides keep the two buttons centred.
        buttonsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonsPanel.add(disagreeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonsPanel.add(agreeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        buttonsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        contentPanel.add(buttonsPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // With setResizable(false), this preferred size fixes the content size after pack.
        contentPanel.setPreferredSize(new Dimension(580, 450));
        setContentPane(contentPanel);
        setResizable(false);
        pack();
        // Escape runs the Cancel action from anywhere in the dialog. The action object also serves
        // as its own key in the action map.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), disAgreeAction);
        getRootPane().getActionMap().put(disAgreeAction, disAgreeAction);
        licenseApproved = false;

    }

    /**
     * The list must hold at least one package, since the first element is selected and shown
     * directly. Sorting works on a copied array, so the caller's list order is untouched.
     */
    public void display(List<IPackage> packges) {
        IPackage[] arr = packges.toArray(new IPackage[packges.size()]);
        Arrays.sort(arr, new Comparator<IPackage>() {

            public int compare(IPackage arg0, IPackage arg1) {
                return arg0.getShortName().compareTo(arg1.getShortName());
            }
        });
        packagesList.setModel(new DefaultComboBoxModel(arr));
        packagesList.setSelectedIndex(0);
        setTextToTextArea(arr[0]);
        setLocationRelativeTo(getOwner());
        // Because the dialog is modal, this call returns only after Next, Cancel, Escape or
        // closing the window hides it.
        setVisible(true);

    }

    /**
     * creates a read-only editor pane for HTML content
     */
    private JEditorPane createTextArea() {
        // Returns null if creating or configuring the pane fails, after printing the exception.
        JEditorPane rv = null;

        try {
            rv = new JEditorPane();
            rv.setContentType("text/html");
            rv.setEditable(false); 
            rv.setEditorKit(new HTMLEditorKit());

        } catch (Exception e) {
            UIUtils.printException(e);
        }

        return rv;
    }

    /**
     * Sets the contents of the text area to the license agreement message
     */
    private void setTextToTextArea(IPackage p) {
        // Builds an HTML document from the license text line by line and puts its text into the
        // pane. A failure before the text is set goes to standard error, and the pane keeps what
        // it showed before.
        HtmlDoc doc = new HtmlDoc();
        doc.startHtml();

        try {


            InputStream licenseInputStream = null;
            DataInputStream in = null;
            BufferedReader br = null;
            try {
                licenseInputStream = p.getLicense();
                // A package without its own license falls back to the license.txt resource on the
                // class path.
                if (licenseInputStream == null) {
                    // No license has been provided. Load the default
                    licenseInputStream = LicenseAgreementDialog.class.getResourceAsStream("/license.txt"); //NOI18N
                }
                in = new DataInputStream(licenseInputStream);
                // Reads the text with the platform's default character set.
                br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    // readLine drops line ends, so a newline is put back after each line.
                    doc.insertBlackStringAtTheEnd(strLine + "\n");
                }
                doc.endHtml();
                try {
                    licenseTextArea.setText(doc.getText(0, doc.getLength()));
                    resetScrollPosition();
                } catch (BadLocationException ex) {
                    UIUtils.printException(ex);
                }
            } finally {
                // Closing in also closes the license stream it wraps.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) { // Catch exception if any
            System.err.println("Error: " + e.getMessage()); //NOI18N
        }

    }
}
