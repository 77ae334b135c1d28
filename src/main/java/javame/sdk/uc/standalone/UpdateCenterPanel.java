/*
 * Builds the Swing update-center window: three package tabs (available, installed, updates) and a
 * settings tab listing update servers, all backed by one UpdateCatalog from the provider. The tabs
 * are built empty in the constructor, and the first data load starts when the owner window fires
 * windowOpened. reStart reloads the catalog, off the event thread when no progress listener is
 * given, and then posts updateTablesModels, which puts fresh table models on every table. Each
 * package model keeps ticked rows by index, and its changes enable that tab's ButtonsAction
 * through the buttonsActions map. SelectionHandler fills the title and HTML description pane
 * beside each table whenever the selected row changes.
 */
package javame.sdk.uc.standalone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javame.sdk.uc.standalone.IPackage.PackageType;
import javame.sdk.uc.standalone.progress.ITaskProgressListener;
import javame.sdk.uc.standalone.progress.ProgressDialog;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Shows the update center - tabbed panel containing tabs with available
 * packages, installed packages, updates and settings.
 */
public class UpdateCenterPanel extends JPanel {

    private static final int PREFERRED_WIDTH = 890;
    private static final int PREFERRED_HEIGHT = 565;
    /**
     * Placeholder text shown in titles, versions, descriptions and link slots whenever no row is
     * selected or a value is missing.
     */
    private static final String LBL_NA = UIUtils.getUIString("LBL_NOT_AVAILABLE");           // NOI18N
    /**
     * Background for cells the user cannot change, here the rows of CORE packages in the installed
     * table; the renderers mix it with the selection colour when the row is selected.
     */
    private static final Color CELL_READONLY_BACKGROUND = new Color(230, 230, 230);
    private JEditorPane installedDescEditorPane = null;
    private JTextArea installedTitleTextArea = null;
    private JEditorPane availableDescEditorPane = null;
    private JTextArea availableTitleTextArea = null;
    private JEditorPane updatesDescEditorPane = null;
    private JTextArea updatesTitleTextArea = null;
    private JEditorPane settingsDescEditorPane = null;
    private JTextArea settingsTitleTextArea = null;
    private JTabbedPane jTabbedPane = null;
    private LicenseAgreementDialog licenseDialog;
    private JTable packAvailableTable = null;
    private JTable packInstalledTable = null;
    private JTable packUpdatesTable = null;
    private JTable settingsTable = null;
    private JSplitPane installedVerticalSplitPane;
    private JSplitPane availableVerticalSplitPane;
    private JSplitPane updatesVerticalSplitPane;
    private JSplitPane settingsVerticalSplitPane;
    private EditPckServerAction editPckServerAction = null;
    private RemovePckServerAction removePckServerAction = null;

    /**
     * The HtmlDoc currently attached as hyperlink listener to the settings description pane;
     * addTextLinkToEditorPane swaps it for a new one on each call, so only one stays attached.
     */
    private HtmlDoc logDoc = null;
    private AbstractAction reloadCatalogAction = null;
    /**
     * Null when the needsRestart constructor is used; createSettingsTab then adds no proxy
     * settings button.
     */
    private Runnable proxyAction;
    private Window ownerWindow;
    /**
     * Null when the proxyAction constructor is used; it is only handed on to the install,
     * uninstall and update actions.
     */
    private AtomicBoolean needsRestart;
    private UpdateCatalog updateCatalog;

    /**
     * Maps each package tab to its install, uninstall or update action, filled by
     * createPackagesTab so that the model listener in initTableView can find the action for a
     * table and enable it only while rows are ticked.
     */
    private Map<SelectionHandlerType, ButtonsAction> buttonsActions = new HashMap<SelectionHandlerType, ButtonsAction>();

    /**
     * Restarts the update center panel UI. All necessary data is downloaded
     * again, tabs are regenerated with new data.
     * @param settingsTabNewSelectedInd Selected index in Settings tab table.
     * @param keepSettings If true settings tab is not regenerated.
     * @param parentProgress progress listener used for reloading; if null, a progress dialog is shown
     */
    public void reStart(final int settingsTabNewSelectedInd, final boolean keepSettings, final ITaskProgressListener parentProgress) {
        // Shared by both paths below: on a background thread when no progress listener is given,
        // otherwise run directly on the caller's thread.
        Runnable runnable = new Runnable() {

            public void run() {
                // The settings pane exists once the constructor has built the settings tab;
                // detaching the current link document keeps it from handling clicks on that pane
                // during the reload.
                if (settingsDescEditorPane != null) {
                    settingsDescEditorPane.removeHyperlinkListener(logDoc);
                }

                // A one-element array so the reload thread started in windowOpened can hand its
                // result back to this method; it stays false if the reload reports failure.
                final boolean[] result = new boolean[] { false };
                if (parentProgress == null) {
                    // The dialog is parented to the window holding this panel, and the reload runs
                    // on a further thread that starts only when the dialog reports windowOpened,
                    // so progress is written to a visible dialog.
                    final ProgressDialog progress = new ProgressDialog(SwingUtilities.getWindowAncestor(UpdateCenterPanel.this));
                    progress.addWindowListener(new WindowAdapter() {

                        @Override
                        public void windowOpened(WindowEvent event) {
                            new Thread(new Runnable() {
                                public void run() {
                                    result[0] = updateCatalog.reload(progress);
                                }
                            }).start();
                        }
                    });
                    // The result is read only after setVisible returns, so the check below depends
                    // on the dialog staying up until the reload thread has finished.
                    progress.setVisible(true);

                } else {
                    result[0] = updateCatalog.reload(parentProgress);
                }

                // A failed reload still goes on to rebuild the tables below, so they show whatever
                // the catalog holds after the attempt.
                if (!result[0]) {
                    unableToConnect();
                }

                // Table models must be swapped on the Swing event thread, since this code may be
                // running on a worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateTablesModels(settingsTabNewSelectedInd, keepSettings);
                    }
                });
            }
        };

        // With no listener the whole reload, dialog included, moves off the calling thread, so an
        // action handler on the event thread returns at once; with a listener the caller's thread
        // blocks until the reload is done.
        if (parentProgress == null) {
            new Thread(runnable).start();

        } else {
            runnable.run();
        }
    }

    /**
     * Shows the catalog's own connection-failure text as a warning, parented to the window that
     * contains this panel.
     */
    public void unableToConnect() {
        JOptionPane.showMessageDialog(
                SwingUtilities.getWindowAncestor(this),
                updateCatalog.getUnableToConnectMessage(),
                UIUtils.getUIString("TITLE_WARNING"),           // NOI18N
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The table object stays the same, but its model is replaced on every refresh, so callers
     * should fetch table.getModel() at the moment they need it, not keep it.
     */
    public JTable getPackAvailableTable() {
        return packAvailableTable;
    }

    public JTable getPackInstalledTable() {
        return packInstalledTable;
    }

    public JTable getPackUpdatesTable() {
        return packUpdatesTable;
    }

    /**
     * Creates instance of the update center panel.
     * @param ownerWindow Window to which the panel will belong.
     * @param updateCenterProvider update center provider
     * @param proxyAction Runnable object allowing custom proxy settings.
     */
    public UpdateCenterPanel(Window ownerWindow, UpdateCenterProvider updateCenterProvider, Runnable proxyAction) {
        // Without a needsRestart holder, the install, uninstall and update actions receive null
        // for it.
        this(ownerWindow, updateCenterProvider, proxyAction, null);
    }

    /**
     * Creates instance of the update center panel.
     * @param ownerWindow Window to which the panel will belong.
     * @param updateCenterProvider update center provider
     * @param needsRestart If any action is performed which needs a restart
     * to take effect, this object will contain information about it.
     */
    public UpdateCenterPanel(Window ownerWindow, UpdateCenterProvider updateCenterProvider, AtomicBoolean needsRestart) {
        // Without a proxy action the settings tab shows no proxy settings button.
        this(ownerWindow, updateCenterProvider, null, needsRestart);
    }

    /**
     * Creates instance of the update center panel.
     */
    private UpdateCenterPanel(Window ownerWindow, UpdateCenterProvider updateCenterProvider, Runnable proxyAction, AtomicBoolean needsRestart) {
        // The steps below are ordered: updateCatalog, needsRestart and licenseDialog must be set
        // before the create*Tab calls, because those calls pass them into the actions they build.
        super(new GridBagLayout());
        this.ownerWindow = ownerWindow;
        this.proxyAction = proxyAction;

        updateCatalog = updateCenterProvider.createUpdateCatalog();
        this.needsRestart = needsRestart;

        jTabbedPane = new JTabbedPane();

        // The reload button on every package tab reloads the catalog but keeps the current
        // settings table, with row 0 given as the settings selection.
        reloadCatalogAction = new AbstractAction() {

            public void actionPerformed(ActionEvent event) {
                // reload catalog and update panel
                reStart(0, true, null);
            }
        };
        UIUtils.initAction(reloadCatalogAction, "ACT_ReloadCatalog");            // NOI18N
        // Used both by the Close button and by the window-closing handler, so the license dialog
        // is disposed along with the owner window either way.
        AbstractAction closeAction = new AbstractAction() {

            public void actionPerformed(ActionEvent event) {
                if (licenseDialog != null) {
                    licenseDialog.dispose();
                }
                UpdateCenterPanel.this.ownerWindow.dispose();
            }
        };
        // The first data load happens only when the owner window opens; until then every table has
        // no rows and the panes show the placeholder text.
        ownerWindow.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event) {
                closeAction.actionPerformed(null);
            }

            @Override
            public void windowOpened(WindowEvent event) {
                // keepSettings is false here, so the first load also builds the settings table
                // model and selects server row 0.
                reStart(0, false, null);
            }
        });
        UIUtils.initAction(closeAction, "ACT_Close");                    // NOI18N
        // Created before the available and updates tabs, which hand this dialog to their install
        // and update actions.
        licenseDialog = new LicenseAgreementDialog(ownerWindow);
        jTabbedPane.addTab(UIUtils.getUIString("TAB_Available"), createAvailableTab());          // NOI18N
        jTabbedPane.addTab(UIUtils.getUIString("TAB_Installed"), createInstalledTab());          // NOI18N
        jTabbedPane.addTab(UIUtils.getUIString("TAB_Updates"), createUpdatesTab());          // NOI18N
        // The settings tab must stay the last tab, because reGenerateSettingsTab replaces the
        // component at getTabCount() - 1.
        jTabbedPane.addTab(UIUtils.getUIString("TAB_Settings"), createSettingsTab());          // NOI18N
        // The tabbed pane spans both columns of row 0 and takes all extra space; in row 1 the glue
        // pushes the Close button to the right edge.
        add(jTabbedPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        add(new JButton(closeAction), new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
    }

    /**
     * Closes the window to which the top level panel belongs.
     */
    public void closeWindow() {
        ownerWindow.dispose();
    }

    /**
     * Inits tables where all info about packages is contained.
     */
    private void initTableView(final JTable table, final PacksTableModel model, final SelectionHandlerType selectionHandlerType) {
        // Called on every refresh with a new model, so the ticked rows are cleared and the package
        // lists are read again from the catalog.
        table.setModel(model);
        // Each refresh gives the table a fresh selection model, so the SelectionHandler added
        // below is the only one; the earlier ones go with the old model.
        table.setSelectionModel(new DefaultListSelectionModel());
        ListSelectionModel rowSM = table.getSelectionModel();
        rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rowSM.addListSelectionListener(new SelectionHandler(selectionHandlerType));
        // Selecting row 0 makes the new SelectionHandler fill the title and description at once;
        // an empty table gets the placeholder text through clearSelection instead.
        if (table.getRowCount() > 0) {
            rowSM.setSelectionInterval(0, 0);
        } else {
            rowSM.clearSelection();
        }
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);

        // Editor for the tick column; its background matches the selection colour because a cell
        // is edited on the row just clicked, which is the selected row.
        JCheckBox installCheckbox = new JCheckBox();
        installCheckbox.setHorizontalAlignment(JCheckBox.CENTER);

        installCheckbox.setBackground(table.getSelectionBackground());

        TableColumnModel columnModel = table.getColumnModel();
        // Column indices follow PacksTableModel: 0 tick box, 1 name, 2 version, 3 category with a
        // type icon.
        columnModel.getColumn(0).setCellEditor(new DefaultCellEditor(installCheckbox));
        columnModel.getColumn(0).setPreferredWidth(30);
        columnModel.getColumn(0).setCellRenderer(new SelectionCellRenderer());
        columnModel.getColumn(1).setCellRenderer(new TextCellRenderer());
        columnModel.getColumn(2).setCellRenderer(new TextCellRenderer());
        columnModel.getColumn(3).setCellRenderer(new ImageCellRenderer());

        table.getTableHeader().setReorderingAllowed(false);

        // Each tick or untick fires a cell update, so the tab's action is enabled exactly while at
        // least one row is ticked, and disabled again when the last tick is cleared.
        model.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                ButtonsAction action = buttonsActions.get(selectionHandlerType);
                if (action != null) {
                    action.setEnabled(model.hasSelectedPacks());
                }
            }
        });
    }

    /**
     * Sets new tables models on swing's dispatching thread.
     */
    private void updateTablesModels(final int settingsTabNewSelectedInd, final boolean keepSettings) {
        // Posted again to the event queue, so the models are built on the event thread no matter
        // which thread calls this.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Each new model reads its list from updateCatalog in its constructor, so this
                // must run after the reload has finished.
                initTableView(packAvailableTable, new AvailableTableModel(), SelectionHandlerType.NEW);
                initTableView(packInstalledTable, new InstalledTableModel(), SelectionHandlerType.INSTALLED);
                initTableView(packUpdatesTable, new UpdatesTableModel(), SelectionHandlerType.UPDATES);
                updateSettingsTableModel(settingsTabNewSelectedInd, keepSettings);
            }
        });
    }

    /**
     * Updates table model in settings tab.
     */
    private void updateSettingsTableModel(int settingsTabNewSelectedInd, boolean keepSettings) {
        // With keepSettings true the current server table and its selection stay, and only the
        // enabled state of the table and tab pane is restored.
        if (!keepSettings) {
            settingsTable.setModel(new SettingsTableModel());
            ListSelectionModel rowSM = settingsTable.getSelectionModel();
            rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The listener is added before the selection is set, so selecting the row right away
            // fills the settings title and URL and sets the edit and remove buttons.
            rowSM.addListSelectionListener(new SelectionHandler(SelectionHandlerType.SETTINGS));
            // The index must be a valid row of the new model; row 0 is used at start-up and after
            // a catalog reload.
            rowSM.setSelectionInterval(settingsTabNewSelectedInd, settingsTabNewSelectedInd);
            settingsTable.setSelectionModel(rowSM);
            JCheckBox installCheckbox = new JCheckBox();
            installCheckbox.setHorizontalAlignment(JCheckBox.CENTER);
            installCheckbox.setBackground(settingsTable.getSelectionBackground());
            DefaultCellEditor defaultCellEditor = new DefaultCellEditor(installCheckbox);
            settingsTable.getColumnModel().getColumn(0).setCellEditor(defaultCellEditor);
            // The Active column holds only a check box, so its width is capped at 50 pixels.
            settingsTable.getColumnModel().getColumn(0).setMaxWidth(50);
            settingsTable.getColumnModel().getColumn(0).setCellRenderer(new SelectionCellRenderer());
            settingsTable.getTableHeader().setReorderingAllowed(false);
            settingsTable.getColumnModel().getColumn(1).setCellRenderer(new TextCellRenderer());
            // Resets all four dividers to the middle; the ratio form only works once a split pane
            // has a size, so this runs after the window is shown.
            availableVerticalSplitPane.setDividerLocation(0.5);
            installedVerticalSplitPane.setDividerLocation(0.5);
            updatesVerticalSplitPane.setDividerLocation(0.5);
            settingsVerticalSplitPane.setDividerLocation(0.5);
        }
        settingsTable.setEnabled(true);
        jTabbedPane.setEnabled(true);
    }

    /**
     * Adds new update server.
     * @param updateServer update server to be added.
     */
    public void addNewServer(UpdateServer updateServer) {
        // Adds the server to the catalog's collection and writes the list out at once; nothing in
        // this method refreshes the settings table.
        updateCatalog.getUpdateServers().add(updateServer);
        updateCatalog.saveUpdateServers();
    }

    /**
     * Replaces one update server by another.
     * @param oldServer update server to replace.
     * @param newServer server which is used as a replacement.
     */
    public void updateAnExistingServerAndSave(UpdateServer oldServer, UpdateServer newServer) {
        // Removal comes first so that a new server the collection treats as equal to the old one,
        // such as one with the same name, is not dropped by add as a duplicate.
        updateCatalog.getUpdateServers().remove(oldServer);
        updateCatalog.getUpdateServers().add(newServer);
        updateCatalog.saveUpdateServers();
    }

    /**
     * Removes update server.
     * @param updateServer update server to remove.
     */
    public void removeServer(UpdateServer updateServer) {
        updateCatalog.getUpdateServers().remove(updateServer);
        updateCatalog.saveUpdateServers();
    }

    /**
     * Gets index of updateServer in list of update servers
     * @param updateServer
     * @return index of given update server or negative value if it is not in the list
     */
    public int getUpdateServerIndex(UpdateServer updateServer) {
        // Works because getUpdateServers() is a sorted collection: its iteration order gives a
        // sorted list, and the same comparator makes the binary search valid. A missing server
        // yields a negative insertion point, as Collections.binarySearch defines it.
        return Collections.binarySearch(new ArrayList(
                updateCatalog.getUpdateServers()), updateServer,
                updateCatalog.getUpdateServers().comparator());
    }

    /**
     * Checks if update server with given name exists.
     * @param updateServerName
     * @return true if update server name is already used.
     */
    public boolean isServerNameExisting(String updateServerName) {
        // Probes with both values of the third constructor argument, so a name is found as taken
        // whichever value the stored server holds, as far as the collection's equality depends on
        // it.
        return (updateCatalog.getUpdateServers().contains(new UpdateServer(updateServerName, null, false))
                || updateCatalog.getUpdateServers().contains(new UpdateServer(updateServerName, null, true)));
    }

    /**
     * Regenerates settings tab.
     * @param selectedIndex selected index in settings tab.
     */
    public void reGenerateSettingsTab(int selectedIndex) {
        // Builds a new settings tab, which also sets new settingsTable, title, pane and split-pane
        // fields, puts it at the last tab position and then gives it a fresh model with
        // selectedIndex chosen.
        jTabbedPane.setComponentAt(jTabbedPane.getTabCount() - 1, createSettingsTab());
        updateSettingsTableModel(selectedIndex, false);
        jTabbedPane.revalidate();
    }

    /**
     * Creates settings tab.
     * @return settings tab panel
     */
    JPanel createSettingsTab() {
        // The table has no model until updateSettingsTableModel runs with keepSettings false, so
        // it starts with no rows.
        settingsTable = new JTable();
        settingsTable.setRowHeight(settingsTable.getRowHeight() + 2);
        JPanel jAreaPanel = new JPanel(new BorderLayout());
        // The leading and trailing newlines give the bold title a blank line above and below
        // inside its border; the package tabs use the same layout.
        settingsTitleTextArea = new JTextArea("\n" + LBL_NA + "\n");             // NOI18N
        settingsTitleTextArea.setFont(new JLabel().getFont().deriveFont(Font.BOLD, settingsTitleTextArea.getFont().getSize() + 4));
        settingsTitleTextArea.setBackground(new Color(245, 245, 245));
        settingsTitleTextArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(127, 157, 185)), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
        settingsTitleTextArea.setEditable(false);
        settingsDescEditorPane = createEditorPane();
        // Fills the pane with placeholder version and description text until a server is selected,
        // which then replaces it with the URL link.
        addTextToEditorPane(settingsDescEditorPane, null, LBL_NA, LBL_NA);
        jAreaPanel.add(settingsTitleTextArea, BorderLayout.NORTH);
        jAreaPanel.add(new JScrollPane(settingsDescEditorPane), BorderLayout.CENTER);
        settingsVerticalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(settingsTable), jAreaPanel);
        settingsVerticalSplitPane.setContinuousLayout(true);
        settingsVerticalSplitPane.setResizeWeight(0.5);
        // Each time the split pane is added to a showing hierarchy its divider is set back to the
        // middle, since a ratio set before the pane has a size takes no effect.
        settingsVerticalSplitPane.addAncestorListener(new AncestorListener() {

            public void ancestorAdded(AncestorEvent event) {
                settingsVerticalSplitPane.setDividerLocation(0.5);
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });

        JPanel buttonsSettingsPanel = new JPanel(new GridBagLayout());

        // The proxy button appears only when the panel was built with a proxy action.
        if (proxyAction != null) {
            AbstractAction proxySettingsAction = new AbstractAction() {

                public void actionPerformed(ActionEvent event) {
                    proxyAction.run();
                }
            };
            UIUtils.initAction(proxySettingsAction, "ACT_ProxySettings");                    // NOI18N
            buttonsSettingsPanel.add(new JButton(proxySettingsAction), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        // Kept in fields so SelectionHandler and SettingsTableModel can enable or disable them as
        // the selected or active server changes.
        editPckServerAction = new EditPckServerAction(this, settingsTable);
        removePckServerAction = new RemovePckServerAction(this, settingsTable);
        buttonsSettingsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The Add button has no left gap when there is no proxy button in column 0.
        buttonsSettingsPanel.add(new JButton(new AddPckServerAction(this)), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, proxyAction == null ? 0 : 5, 0, 0), 0, 0));
        buttonsSettingsPanel.add(new JButton(editPckServerAction), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        buttonsSettingsPanel.add(new JButton(removePckServerAction), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        JPanel retPanel = new JPanel(new GridBagLayout());
        retPanel.add(new JLabel(UIUtils.getUIString("LBL_UC_CONFIG")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        retPanel.add(settingsVerticalSplitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        retPanel.add(buttonsSettingsPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        return retPanel;
    }

    /**
     * Creates generic packages tab.
     * @param table table containing the package list.
     * @param titleTextArea text area showing the selected package name.
     * @param descEditorPane editor pane where package descriptions are written.
     * @param verticalSplitPane split pane containing the table and the description.
     * @param buttonsAction ButtonsAction instance for performing actions with selected packages.
     * @return panel containing package table and description.
     */
    private JPanel createPackagesTab(final JTable table, JTextArea titleTextArea, JEditorPane descEditorPane, final JSplitPane verticalSplitPane, ButtonsAction buttonsAction, SelectionHandlerType selectionHandlerType) {
        // Registering the action here is what lets the model listener added in initTableView
        // enable it; it starts disabled because no rows are ticked yet.
        buttonsActions.put(selectionHandlerType, buttonsAction);
        buttonsAction.setEnabled(false);
        // Two extra pixels per row make room for the check boxes in column 0.
        table.setRowHeight(table.getRowHeight() + 2);
        JPanel jAreaPanel = new JPanel(new BorderLayout());
        titleTextArea.setFont(new JLabel().getFont().deriveFont(Font.BOLD, titleTextArea.getFont().getSize() + 4));
        titleTextArea.setBackground(new Color(245, 245, 245));
        titleTextArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(127, 157, 185)), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
        titleTextArea.setEditable(false);
        titleTextArea.setText("\n" + LBL_NA + "\n");             // NOI18N
        jAreaPanel.add(titleTextArea, BorderLayout.NORTH);
        jAreaPanel.add(new JScrollPane(descEditorPane), BorderLayout.CENTER);
        verticalSplitPane.setLeftComponent(new JScrollPane(table));
        verticalSplitPane.setRightComponent(jAreaPanel);
        // This first ratio may have no effect before the pane is laid out; the ancestor listener
        // below applies it again once the tab is shown.
        verticalSplitPane.setDividerLocation(0.5);
        verticalSplitPane.setResizeWeight(0.5);
        verticalSplitPane.addAncestorListener(new AncestorListener() {

            public void ancestorAdded(AncestorEvent event) {
                verticalSplitPane.setDividerLocation(0.5);
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
        JPanel retPanel = new JPanel(new GridBagLayout());
        // Every package tab gets its own button on the same shared reload action.
        retPanel.add(new JButton(reloadCatalogAction), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        retPanel.add(verticalSplitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        retPanel.add(new JButton(buttonsAction), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        return retPanel;
    }

    /**
     * Creates installed packages tab.
     * @return panel containing installed package table and description.
     */
    JPanel createInstalledTab() {
        // Each call makes a new table and sets the field, so SelectionHandler and
        // updateTablesModels always work on the table of the current tab.
        packInstalledTable = new JTable();
        installedTitleTextArea = new JTextArea();
        installedDescEditorPane = createEditorPane();
        installedVerticalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        addTextToEditorPane(installedDescEditorPane, null, LBL_NA, LBL_NA);
        // The action gets the same table it acts on, so it can read the ticked rows from the
        // table's current model.
        ButtonsAction installedButtonsAction = new UninstallAction(this, updateCatalog, needsRestart, packInstalledTable);
        return createPackagesTab(packInstalledTable, installedTitleTextArea, installedDescEditorPane, installedVerticalSplitPane, installedButtonsAction, SelectionHandlerType.INSTALLED);
    }

    /**
     * Creates available packages tab.
     * @return panel containing available package table and description.
     */
    JPanel createAvailableTab() {
        packAvailableTable = new JTable();
        availableTitleTextArea = new JTextArea();
        availableDescEditorPane = createEditorPane();
        availableVerticalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        addTextToEditorPane(availableDescEditorPane, null, LBL_NA, LBL_NA);
        // Install and update actions receive the shared license dialog, which the close action
        // disposes.
        ButtonsAction buttonsAction = new InstallAction(this, updateCatalog, needsRestart, licenseDialog, packAvailableTable);
        return createPackagesTab(packAvailableTable, availableTitleTextArea, availableDescEditorPane, availableVerticalSplitPane, buttonsAction, SelectionHandlerType.NEW);
    }

    /**
     * Creates packages to update tab.
     * @return panel containing update package table and description.
     */
    JPanel createUpdatesTab() {
        packUpdatesTable = new JTable();
        updatesTitleTextArea = new JTextArea();
        updatesDescEditorPane = createEditorPane();
        updatesVerticalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // Unlike the other tabs, a non-null old version is given, so the pane shows both the
        // installed and the available version lines.
        addTextToEditorPane(updatesDescEditorPane, LBL_NA, LBL_NA, LBL_NA);
        ButtonsAction buttonsAction = new UpdateAction(this, updateCatalog, needsRestart, licenseDialog, packUpdatesTable);
        return createPackagesTab(packUpdatesTable, updatesTitleTextArea, updatesDescEditorPane, updatesVerticalSplitPane, buttonsAction, SelectionHandlerType.UPDATES);
    }

    /**
     * Create an JEditorPane.
     */
    private JEditorPane createEditorPane() {
        JEditorPane descEditorPane = new JEditorPane();
        // An HTML pane that cannot be edited is the kind JEditorPane sends hyperlink events for,
        // which the settings URL link relies on.
        descEditorPane.setContentType("text/html");             // NOI18N
        descEditorPane.setEditable(false);
        descEditorPane.setEditorKit(new HTMLEditorKit());
        return descEditorPane;
    }

    /**
     * Writes a label followed by a link into an existing JEditorPane.
     */
    private void addTextLinkToEditorPane(JEditorPane descEditorPane, String label, String link) {
        // The old document stops listening before a new one takes its place, so only the link now
        // on screen reacts to clicks.
        descEditorPane.removeHyperlinkListener(logDoc);
        logDoc = new HtmlDoc();
        descEditorPane.addHyperlinkListener(logDoc);

        logDoc.startHtml();
        logDoc.insertBlackStringAtTheEnd(label);
        // A null URL, as given when no server is selected, shows the placeholder text instead of a
        // link.
        if (link == null) {
            logDoc.insertBlackStringAtTheEnd(LBL_NA);
        } else {
            // The URL is used both as the link target and as its visible text.
            logDoc.insertLinkAtTheEnd(link, link);
        }
        try {
            logDoc.endHtml();
            try {
                // The HTML built in logDoc is copied into the pane as text and parsed there, while
                // logDoc itself stays attached as the click listener.
                descEditorPane.setText(logDoc.getText(0, logDoc.getLength()));
            } catch (BadLocationException ex) {
                UIUtils.printException(ex);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Gets table cell components background. Blends table background
     * color and table selection background color to make table's cells colors
     * look nicer.
     * @param table table for which cell background color is returned
     * @param editable if true table background is returned, otherwise read only
     * cell background is returned.
     * @param selected if true blended cell background and table selection background
     * is returned.
     * @return background color for cell in a table
     */
    private Color getTableCellBackgroundColor(JTable table, boolean editable, boolean selected) {
        // With selected false the unmixed background is returned. With selected true an editable
        // cell mixes the table background with the selection colour; for example white
        // (255,255,255) with a selection colour of (184,207,229) gives (219,231,242).
        Color background = editable ? table.getBackground() : CELL_READONLY_BACKGROUND;
        Color blendedBackground = averageColors(background, table.getSelectionBackground());
        return selected ? blendedBackground : background;
    }

    /**
     * Averages each channel. For example, (230,230,230) with (0,0,255) gives
     * (115,115,242), which always stays within 0..255.
     */
    private Color averageColors(Color color, Color color2) {
        return new Color((color.getRed() + color2.getRed()) / 2,
                (color.getGreen() + color2.getGreen()) / 2,
                (color.getBlue() + color2.getBlue()) / 2);
    }

    /**
     * Adds text to an existing JEditorPane.
     */
    private void addTextToEditorPane(JEditorPane descEditorPane, String oldVersion, String selVersion, String description) {
        // A document of its own: logDoc stays the one that addTextLinkToEditorPane attached to
        // the settings pane, so the next link removes it.
        HtmlDoc doc = new HtmlDoc();
        doc.startHtml();
        // The updates tab passes the installed version here and gets an "installed" line plus an
        // "available" line; the other tabs pass null and get a single version line.
        if (oldVersion != null) {
            doc.insertBoldBlackStringAtTheEnd(UIUtils.getUIString("LBL_VERSION_INSTALLED") + " ");        // NOI18N
            doc.insertBlackStringAtTheEnd(oldVersion);
            doc.insertBoldBlackStringAtTheEnd(UIUtils.getUIString("LBL_VERSION_AVAILABLE") + " ");         // NOI18N
            doc.insertBlackStringAtTheEnd(selVersion);
        } else {
            doc.insertBoldBlackStringAtTheEnd(UIUtils.getUIString("LBL_VERSION") + " ");             // NOI18N
            doc.insertBlackStringAtTheEnd(selVersion);
        }

        doc.insertBlackTitleStringAtTheEnd(UIUtils.getUIString("LBL_PACKAGE_DESCRIPTION"));         // NOI18N
        // The trailing newline ends the description as its own line in the built document.
        doc.insertBlackStringAtTheEnd(description + "\n");        // NOI18N
        try {
            doc.endHtml();
            try {
                descEditorPane.setText(doc.getText(0, doc.getLength()));
            } catch (BadLocationException ex) {
                UIUtils.printException(ex);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Table model containing all packages available to install.
     */
    class AvailableTableModel extends PacksTableModel {

        /**
         * Create list of available packages that are not installed.
         * @return list of available packages that are not installed.
         */
        @Override
        protected ArrayList<IPackage> createPackagesList() {
            // Row order follows the iteration order of the catalog's map of new packages; row
            // indices stay valid only as long as this model is in use.
            return new ArrayList<IPackage>(updateCatalog.getNewPackages().values());
        }

        @Override
        protected String getSelectionColumnUIKey() {
            // Resource key for the tick column header; PacksTableModel reads it in its
            // constructor.
            return "COLUMN_Install";                           // NOI18N
        }

        @Override
        protected String getPackagesActionUIKey() {
            // Base key for the confirmation question; getPackagesActionUIKey(boolean) can add a
            // suffix for the dependency case.
            return "QST_AreYouSure_Install";                           // NOI18N
        }
    }

    public class ImageCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        /**
         * Icons are loaded once per package type and kept for as long as this renderer instance
         * lives.
         */
        private Map<PackageType, Icon> icons;

        {
            icons = new HashMap<PackageType, Icon>();
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            PacksTableModel model = (PacksTableModel) table.getModel();
            // Looks up the package through the table's current model, so the renderer serves all
            // three package tables.
            PackageType packageType = model.getPackage(row).getType();

            Icon icon = icons.get(packageType);

            // False only for CORE packages in the installed table, which are drawn with the
            // read-only background like their other cells.
            boolean enabled = !(model instanceof InstalledTableModel) || packageType != PackageType.CORE;

            if (icon == null) {
                // The icon comes from a classpath resource named after the enum constant, for
                // example type CORE loads /TYPE_CORE.png.
                icon = new ImageIcon(UpdateCenterPanel.class.getResource("/TYPE_" + packageType.name() + ".png"));
                icons.put(packageType, icon);
            }

            setIcon(icon);
            // The column holds the category label from PacksTableModel.getValueAt, shown next to
            // the icon.
            setText(value.toString());
            setBackground(getTableCellBackgroundColor(table, enabled, isSelected));

            return this;
        }
    }

    /**
     * Table model containing all installed packages.
     */
    class InstalledTableModel extends PacksTableModel {

        /**
         * Create list of installed packages.
         * @return list of installed packages.
         */
        @Override
        protected ArrayList<IPackage> createPackagesList() {
            return new ArrayList<IPackage>(updateCatalog.getInstalledPackages().values());
        }

        @Override
        protected String getSelectionColumnUIKey() {
            return "COLUMN_Uninstall";                           // NOI18N
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // CORE packages cannot be ticked for uninstall; the cell renderers draw these rows
            // without a check box and in the read-only colour.
            if (column == 0 && getPackage(row).getType() == PackageType.CORE) {
                return false;
            } else {
                return super.isCellEditable(row, column);
            }
        }

        @Override
        protected String getPackagesActionUIKey() {
            return "QST_AreYouSure_Uninstall";                           // NOI18N
        }
    }

    /**
     * Abstract table model for all packages.
     */
    abstract class PacksTableModel extends AbstractTableModel {

        // descriptors for available updates info table
        final private String[] columnNames;
        /**
         * Holds ticked row indices, not packages, which works because the package list never
         * changes during this model's life; a refresh builds a new model, so all ticks are
         * cleared.
         */
        private Set<Integer> selectedPacks;
        private List<IPackage> packages;

        /**
         * Calls the abstract methods before any subclass fields are set, so the overrides may only
         * use constants and the outer panel's state, as the ones here do.
         */
        private PacksTableModel() {
            this.columnNames = new String[] {UIUtils.getUIString(getSelectionColumnUIKey()), UIUtils.getUIString("COLUMN_Name"),           // NOI18N
                UIUtils.getUIString("COLUMN_Version"), UIUtils.getUIString("COLUMN_Category")};               // NOI18N
            this.selectedPacks = new HashSet<Integer>();
            this.packages = createPackagesList();
        }

        protected abstract String getPackagesActionUIKey();

        public String getPackagesActionUIKey(boolean withDependencies) {
            // For example the install model gives "QST_AreYouSure_Install" or, with dependencies,
            // "QST_AreYouSure_InstallWithDependencies".
            return getPackagesActionUIKey() + (withDependencies ? "WithDependencies" : "");             // NOI18N
        }

        /**
         * Create list of packages for this table.
         * @return list of packages available for this table.
         */
        protected abstract ArrayList<IPackage> createPackagesList();

        protected abstract String getSelectionColumnUIKey();

        public IPackage getPackage(int rowIndex) {
            return packages.get(rowIndex);
        }

        public int getRowCount() {
            return packages.size();
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public Object getValueAt(int row, int col) {
            if (col == 0) {
                // Column 0 is a Boolean worked out from the ticked set, which lets the check-box
                // editor and renderer read it.
                return selectedPacks.contains(row);
            } else {
                IPackage pck = getPackage(row);
                switch (col) {
                    case 1:
                        return pck.getShortName();
                    case 2:
                        return pck.getVersion();
                    case 3:
                        // The category label comes from a key built from the type, for example
                        // type CORE reads "CAT_CORE".
                        return UIUtils.getUIString("CAT_" + pck.getType());     // NOI18N
                    default:
                        return "";                           // NOI18N
                }
            }
        }

        @Override
        public void setValueAt(Object aValue, int row, int col) {
            if (col == 0) {
                // Only column 0 can be edited, and its editor always hands back a Boolean, which
                // makes this cast hold.
                if (((Boolean) aValue).booleanValue()) {
                    selectedPacks.add(row);
                } else {
                    // Set has only remove(Object), so the int row is boxed and removes that index
                    // value; this is not a removal by position.
                    selectedPacks.remove(row);
                }
                // This event reaches the listener added in initTableView, which enables or
                // disables the tab's action.
                this.fireTableCellUpdated(row, col);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        /**
         * Checks if there are any packages selected.
         * @return true if any packages is selected, false otherwise.
         */
        public boolean hasSelectedPacks() {
            return !selectedPacks.isEmpty();
        }
    }

    /**
     * Renders cell in table which contains check box
     */
    public class SelectionCellRenderer implements TableCellRenderer {

        /**
         * One check box and one label are reused for every cell, as usual for a Swing renderer;
         * each call sets their state from scratch.
         */
        private JCheckBox checkBox;
        private DefaultTableCellRenderer labelRenderer;

        public SelectionCellRenderer() {
            labelRenderer = new DefaultTableCellRenderer();
            this.checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(JCheckBox.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {

            boolean coreRow = false;
            TableModel model = table.getModel();
            // Only the installed table marks CORE rows; on the other tables every row gets a check
            // box.
            if (model instanceof InstalledTableModel) {
                InstalledTableModel tableModel = (InstalledTableModel) model;
                coreRow = tableModel.getPackage(row).getType() == PackageType.CORE;
            }

            if (coreRow) {
                labelRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                labelRenderer.setBackground(getTableCellBackgroundColor(table, false, isSelected));
                // CORE rows show an empty read-only cell, which fits isCellEditable refusing to
                // let them be ticked.
                labelRenderer.setText("");
                return labelRenderer;
            } else {
                // The value is the Boolean from PacksTableModel.getValueAt column 0.
                checkBox.setSelected(((Boolean) value).booleanValue());
                checkBox.setBackground(getTableCellBackgroundColor(table, true, isSelected));
                return checkBox;
            }
        }
    }

    /**
     * One handler per selection model, chosen by type, updates the title and description beside
     * that table; for settings it also sets whether a server can be edited or removed.
     */
    private class SelectionHandler implements ListSelectionListener {

        private SelectionHandlerType type;

        public SelectionHandler(SelectionHandlerType type) {
            this.type = type;
        }

        public void valueChanged(ListSelectionEvent event) {
            // With single selection the minimum index is the selected row; it is -1 when nothing
            // is selected, which leads to the placeholder branch.
            int indx = ((ListSelectionModel) event.getSource()).getMinSelectionIndex();
            if (type == SelectionHandlerType.NEW) {
                if (indx >= 0) {
                    // Reads the table's current model, because updateTablesModels replaces it on
                    // each refresh.
                    PacksTableModel tableModel = (PacksTableModel) packAvailableTable.getModel();
                    IPackage pck = tableModel.getPackage(indx);
                    availableTitleTextArea.setText("\n" + pck.getFullName() + "\n");                        // NOI18N
                    addTextToEditorPane(availableDescEditorPane, null, pck.getVersion(), pck.getDescription());
                } else {
                    availableTitleTextArea.setText("\n" + LBL_NA + "\n");         // NOI18N
                    addTextToEditorPane(availableDescEditorPane, null, LBL_NA, LBL_NA);
                }
            } else if (type == SelectionHandlerType.INSTALLED) {
                if (indx >= 0) {
                    PacksTableModel tableModel = (PacksTableModel) packInstalledTable.getModel();
                    IPackage pck = tableModel.getPackage(indx);
                    installedTitleTextArea.setText("\n" + pck.getFullName() + "\n");                            // NOI18N
                    addTextToEditorPane(installedDescEditorPane, null, pck.getVersion(), pck.getDescription());
                } else {
                    installedTitleTextArea.setText("\n" + LBL_NA + "\n");         // NOI18N
                    addTextToEditorPane(installedDescEditorPane, null, LBL_NA, LBL_NA);
                }
            } else if (type == SelectionHandlerType.UPDATES) {
                if (indx >= 0) {
                    PacksTableModel tableModel = (PacksTableModel) packUpdatesTable.getModel();
                    // The cast requires every package the catalog lists as an update to be an
                    // UpdatePackage, which supplies the installed version shown next to the new
                    // one.
                    UpdatePackage pck = (UpdatePackage) tableModel.getPackage(indx);
                    updatesTitleTextArea.setText("\n" + pck.getFullName() + "\n");                          // NOI18N
                    addTextToEditorPane(updatesDescEditorPane, pck.getOldVersion(), pck.getVersion(), pck.getDescription());
                } else {
                    updatesTitleTextArea.setText("\n" + LBL_NA + "\n");           // NOI18N
                    addTextToEditorPane(updatesDescEditorPane, LBL_NA, LBL_NA, LBL_NA);
                }
            } else if (type == SelectionHandlerType.SETTINGS) {
                boolean newValue;
                if (indx >= 0) {
                    SettingsTableModel tableModel = (SettingsTableModel) settingsTable.getModel();
                    UpdateServer updateServer = tableModel.getUpdateServer(indx);
                    settingsTitleTextArea.setText("\n" + updateServer.getName() + "\n");                        // NOI18N
                    addTextLinkToEditorPane(settingsDescEditorPane, UIUtils.getUIString("LBL_URL"), updateServer.getURL());            // NOI18N
                    // Only servers that are neither the default nor the active one may be edited
                    // or removed.
                    newValue = !updateServer.isDefault() && !updateServer.isActive();
                } else {
                    settingsTitleTextArea.setText("\n" + LBL_NA + "\n");           // NOI18N
                    addTextLinkToEditorPane(settingsDescEditorPane, UIUtils.getUIString("LBL_URL"), null);
                    newValue = false;
                }
                editPckServerAction.setEnabled(newValue);
                removePckServerAction.setEnabled(newValue);
            }
        }
    }

    /**
     * Enumeration for specifying the type of selection handler
     *
     */
    enum SelectionHandlerType {
        /**
         * Keys buttonsActions and picks the branch in SelectionHandler; NEW stands for the
         * available-packages tab.
         */
        INSTALLED, UPDATES, NEW, SETTINGS
    }

    /**
     * Settings table model.
     */
    class SettingsTableModel extends AbstractTableModel {

        // descriptors for settings table
        private final String[] columnNames;
        /**
         * Row shown as ticked in the Active column; the loop keeps the last active server found,
         * and the value stays 0 if none is active.
         */
        private int activeIdx;
        private List<UpdateServer> servers;

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        public SettingsTableModel() {
            this.columnNames = new String[] {UIUtils.getUIString("COLUMN_Active"), UIUtils.getUIString("COLUMN_Name")}; // NOI18N
            // A snapshot of the catalog's servers in their sorted order; changes to the catalog
            // appear only after a new model is set.
            servers = new ArrayList<UpdateServer>(updateCatalog.getUpdateServers());
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).isActive()) {
                    activeIdx = i;
                }
            }
        }

        public int getRowCount() {
            return servers.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public UpdateServer getUpdateServer(int rowIndex) {
            return servers.get(rowIndex);
        }

        public Object getValueAt(int row, int col) {
            if (col == 0) {
                // Exactly one row shows ticked, the one at activeIdx.
                return row == activeIdx;
            } else {
                switch (col) {
                    case 1:
                        return getUpdateServer(row).getName();
                    default:
                        return "";                           // NOI18N
                }
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only ticking is handled; since isCellEditable allows only inactive rows, unticking
            // the active row never reaches here.
            if (columnIndex == 0 && ((Boolean) aValue).booleanValue()) {
                UpdateServer updsrv = getUpdateServer(rowIndex);
                if (JOptionPane.showConfirmDialog(
                        SwingUtilities.getWindowAncestor(UpdateCenterPanel.this),
                        MessageFormat.format(UIUtils.getUIString(
                        "QST_AreYouSureToConnect"), updsrv.getName()),   // NOI18N
                        UIUtils.getUIString("TITLE_QUESTION"), // NOI18N
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // After the user confirms, the chosen server becomes active in the catalog and
                    // in the table's tick, and the edit and remove buttons are disabled because
                    // the selected row is now active.
                    updateCatalog.setActiveUpdateServer(updsrv);
                    activeIdx = rowIndex;
                    settingsTable.repaint();
                    editPckServerAction.setEnabled(false);
                    removePckServerAction.setEnabled(false);
                    // Reloads the catalog from the new active server while keeping the current
                    // settings table and its selection.
                    reStart(rowIndex, true, null);
                }
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The active server's tick cannot be changed; another server becomes active by ticking
            // its row.
            return column == 0 && !getUpdateServer(row).isActive();
        }
    }

    /**
     * Renders cell which contains text and background depends on whichever cell
     * is editable.
     */
    public class TextCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            // Uses toString of the model value, so the model must never return null for these
            // columns.
            setText(value.toString());

            boolean isEditable = true;
            TableModel model = table.getModel();
            // Only CORE rows in the installed table get the read-only background; every other row
            // is drawn as editable.
            if (model instanceof InstalledTableModel) {
                InstalledTableModel tableModel = (InstalledTableModel) model;
                isEditable = tableModel.getPackage(row).getType() != PackageType.CORE;
            }

            setBackground(getTableCellBackgroundColor(table, isEditable, isSelected));
            return this;
        }
    }

    /**
     * Table model containing all updates.
     */
    class UpdatesTableModel extends PacksTableModel {

        /**
         * Create list of update packages.
         * @return list of update packages.
         */
        @Override
        protected ArrayList<IPackage> createPackagesList() {
            // Every value in this map must be an UpdatePackage, because SelectionHandler casts the
            // selected package to that type.
            return new ArrayList<IPackage>(updateCatalog.getUpdatePackages().values());
        }

        @Override
        protected String getSelectionColumnUIKey() {
            // Header key for the tick column in the updates table.
            return "COLUMN_Update";                           // NOI18N
        }

        @Override
        protected String getPackagesActionUIKey() {
            // Base key for the confirmation shown before the ticked updates are applied.
            return "QST_AreYouSure_Update";                           // NOI18N
        }
    }
}
