/*
 * A panel of Create, Update and Delete buttons whose clicks call the three abstract methods, for
 * subclasses to implement. Create follows the panel's enabled state. Update and delete are enabled
 * only while the panel is enabled and a row is selected in whichever table or list has been
 * connected. Each connect method registers selection and model listeners that recompute this.
 * setEnabled checks a connected table first, then a JList, then a MyJList.
 */
package norvinia.ui.component;

import norvinia.ui.other.GUIUtil;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public abstract class CreateUpdateDeleteButtonBarJComponent extends JPanel {
	private JButton						createButton;
	private JButton						updateJButton;
	private JButton						deleteJButton;
	/**
	 * Whichever of table, list or mylist has been connected is non-null; all three stay null until
	 * a connect method is called.
	 */
	private JTable						table;
	private JList<?>					list;
	private MyJList						mylist;

	private static final long	serialVersionUID	= -9207637761823940281L;

	public CreateUpdateDeleteButtonBarJComponent() {
		this(null);
	}

	public CreateUpdateDeleteButtonBarJComponent(final Insets topLevelButtonsInsets) {
		this(topLevelButtonsInsets, null, null, null);
	}

	public CreateUpdateDeleteButtonBarJComponent(final String createButtonText, final String updateButtonText, final String deleteButtonText) {
		this(null, createButtonText, updateButtonText, deleteButtonText);
	}

	public CreateUpdateDeleteButtonBarJComponent(	final Insets topLevelButtonsInsets, final String createButtonText, final String updateButtonText,
																								final String deleteButtonText) {
		// A null text falls back to the default label, and null insets leave the look-and-feel
		// margins in place.
		createButton = new JButton(createButtonText != null ? createButtonText : "Create...");
		add(createButton);
		if (topLevelButtonsInsets != null) {
			createButton.setMargin(topLevelButtonsInsets);
		}
		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				createPressed();
			}
		});

		updateJButton = new JButton(updateButtonText != null ? updateButtonText : "Update...");
		add(updateJButton);
		// Update and delete start disabled because nothing is selected yet.
		updateJButton.setEnabled(false);
		if (topLevelButtonsInsets != null) {
			updateJButton.setMargin(topLevelButtonsInsets);
		}
		updateJButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				updatePressed();
			}
		});

		deleteJButton = new JButton(deleteButtonText != null ? deleteButtonText : "Delete");
		add(deleteJButton);
		deleteJButton.setEnabled(false);
		if (topLevelButtonsInsets != null) {
			deleteJButton.setMargin(topLevelButtonsInsets);
		}
		deleteJButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				deletePressed();
			}
		});

		GUIUtil.makePanelChangeSizeOnTooManyComponents(this);

		// Passing false disables update and delete regardless of the panel's own state.
		updateEnabled(false);
	}

	public void connectJList(final JList<?> list) {
		this.list = list;
		this.list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent lse) {
				updateEnabledFromList();
			}
		});
		// The listener attaches to the model that is present at this call, so added, removed or
		// changed items re-evaluate the buttons.
		this.list.getModel().addListDataListener(new ListDataListener() {

			public void intervalAdded(final ListDataEvent e) {
				updateEnabledFromList();
			}

			public void intervalRemoved(final ListDataEvent e) {
				updateEnabledFromList();
			}

			public void contentsChanged(final ListDataEvent e) {
				updateEnabledFromList();
			}
		});
	}

	public void connectJList(final MyJList mylist) {
		this.mylist = mylist;
		// This mirrors the JList version, using MyJList's own selection and model.
		this.mylist.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent lse) {
				updateEnabledFromMyList();
			}
		});
		this.mylist.getModel().addListDataListener(new ListDataListener() {

			public void intervalAdded(final ListDataEvent e) {
				updateEnabledFromMyList();
			}

			public void intervalRemoved(final ListDataEvent e) {
				updateEnabledFromMyList();
			}

			public void contentsChanged(final ListDataEvent e) {
				updateEnabledFromMyList();
			}
		});
	}

	public void connectJTable(final MyJTable mytable) {
		connectJTable(mytable.getTable());
	}

	public void connectJTable(final JTable table) {
		this.table = table;
		this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent lse) {
				// Intermediate events during a drag are skipped, and only the settled selection is
				// evaluated.
				if (lse.getValueIsAdjusting()) {
					return;
				}
				updateEnabledFromTable();
			}
		});
		// Model changes such as deleting rows re-evaluate the buttons even when no selection event
		// follows.
		this.table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(final TableModelEvent tme) {
				updateEnabledFromTable();
			}
		});
	}

	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		// Create follows the flag directly; update and delete are re-derived from the connected
		// component when enabling, or forced off when disabling.
		createButton.setEnabled(enabled);
		if (enabled) {
			if (table != null) {
				updateEnabledFromTable();
			} else if (list != null) {
				updateEnabledFromList();
			} else if (mylist != null) {
				updateEnabledFromMyList();
			}
		} else {
			updateEnabled(false);
		}
	}

	private void updateEnabledFromTable() {
		int selrow = table.getSelectedRow();
		// An empty model forces "no selection" even if a stale index remains; for example, row 3
		// selected and then all rows removed gives -1, so the buttons are disabled.
		if (table.getModel().getRowCount() == 0) {
			selrow = -1;
		}
		final boolean someRowSelected = selrow != -1;
		updateEnabled(someRowSelected);
	}

	private void updateEnabledFromList() {
		final boolean someRowSelected = list.getSelectedIndex() != -1;
		updateEnabled(someRowSelected);
	}

	private void updateEnabledFromMyList() {
		final boolean someRowSelected = mylist.getSelectedIndex() != -1;
		updateEnabled(someRowSelected);
	}

	private void updateEnabled(final boolean b) {
		// The selection result is ANDed with isEnabled, so a selection can't enable buttons on a
		// disabled panel; for example, a row selected while the panel is disabled gives true &&
		// false, and the button stays off.
		updateJButton.setEnabled(b && isEnabled());
		deleteJButton.setEnabled(b && isEnabled());
	}

	public abstract void createPressed();

	public abstract void updatePressed();

	public abstract void deletePressed();
}
