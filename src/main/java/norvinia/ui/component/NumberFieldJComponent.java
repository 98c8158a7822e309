/*
 * A numeric input panel that wraps a JSpinner bound to a SpinnerNumberModel of Long values
 * stepping by one. The constructors pass null for any bound or width factor not given. Reads and
 * writes go through the spinner, and bounds go through the model. Action listeners are kept in a
 * lazily built ActionList. A single ChangeListener on the spinner relays each value change to them
 * with the command EVENT_CHANGED.
 */
package norvinia.ui.component;

import norvinia.event.ActionList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NumberFieldJComponent extends JPanel
{
	public static final String EVENT_CHANGED = "Changed";

	private JSpinner jspinner;

	private ChangeListener changeListener;
	private SpinnerNumberModel spinnerNumberModel;
	/**
	 * Preferred spinner width measured before any resizing, so each width factor scales this base
	 * rather than a width already scaled.
	 */
	private int originalWidth;
	
	/**
	 * Null while no action listener is registered; transient, so it is not serialized with the
	 * panel.
	 */
	private transient ActionList actionList;
	
	private static final long serialVersionUID = 7153184671645581706L;

	public NumberFieldJComponent()
	{
		this(0);
	}

	public NumberFieldJComponent(long number)
	{
		this(Long.valueOf(number), null, null, null);
	}

	public NumberFieldJComponent(long number, long minimum, long maximum)
	{
		this(Long.valueOf(number), Long.valueOf(minimum), Long.valueOf(maximum), null);
	}

	public NumberFieldJComponent(long number, long minimum, long maximum, int widthFactor)
	{
		this(Long.valueOf(number), Long.valueOf(minimum), Long.valueOf(maximum), Integer.valueOf(widthFactor));
	}

	/**
	 * Null minimum or maximum leaves that side unbounded in SpinnerNumberModel. A null widthFactor
	 * puts the spinner in CENTER, where it stretches with the panel; otherwise setWidthFactor
	 * places and sizes it.
	 */
	public NumberFieldJComponent(Long number, Long minimum, Long maximum, Integer widthFactor)
	{
		setLayout(new BorderLayout());
		
		jspinner = new JSpinner();

		spinnerNumberModel = new SpinnerNumberModel(number, minimum, maximum, Long.valueOf(1)); 
		jspinner.setModel(spinnerNumberModel);

		originalWidth = jspinner.getPreferredSize().width;
		
		if (widthFactor == null)
		{
			add(jspinner, BorderLayout.CENTER);
		}
		else
		{
			setWidthFactor(widthFactor.intValue());
		}
	}

	/**
	 * Adding the spinner to WEST moves it there from any earlier position, and BorderLayout gives
	 * WEST its preferred width: with originalWidth 50 and factor 3 the spinner asks for 150 pixels
	 * at its current height.
	 */
	public void setWidthFactor(int widthFactor)
	{
		add(jspinner, BorderLayout.WEST);
		jspinner.setPreferredSize(new Dimension(originalWidth * widthFactor, jspinner.getPreferredSize().height));
	}
	
	public void setNumber(long number)
	{
		jspinner.setValue(Long.valueOf(number));
	}

	public long getNumber()
	{
		// The cast holds because every value the model is given here is a Long.
		return ((Long) jspinner.getValue()).longValue();
	}
	
	public void setMaximum(long maximum)
	{
		spinnerNumberModel.setMaximum(Long.valueOf(maximum));
	}

	public void setMinimum(long minimum)
	{
		spinnerNumberModel.setMinimum(Long.valueOf(minimum));
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		jspinner.setEnabled(enabled);
	}
	
	
	
	//=====================================EVENTS===================================================

	@Override
	public void requestFocus()
	{
		// Focus goes to the first child of the spinner's editor, not to this panel or the spinner
		// itself.
		jspinner.getEditor().getComponent(0).requestFocus();
	}

	@Override
	public boolean requestFocusInWindow()
	{
		return jspinner.getEditor().getComponent(0).requestFocusInWindow();
	}

	@Override
	public synchronized void addKeyListener(KeyListener l)
	{
		// The listener is attached to the spinner and all of its descendants present at call time,
		// so keys typed in the editor reach it; the panel itself does not receive it.
		addKeyListener(jspinner, l);
	}
	
	private void addKeyListener(Component component, KeyListener l)
	{
		component.addKeyListener(l);
		
		if (component instanceof Container)
		{
			Container container = (Container) component;

			Component [] components = container.getComponents();
			
			for (int i=0; i < components.length; i++)
			{
				addKeyListener(components[i], l);
			}
		}
	}

	public void addActionListener(ActionListener listener)
	{
		// The ChangeListener is installed once and stays on the spinner after every action
		// listener is removed; fireActionListeners then returns early because actionList is null.
		if (changeListener == null)
		{
			changeListener = new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e)
					{
						// The Long value is narrowed to int before it is passed to the listeners.
						fireActionListeners((int) getNumber(), EVENT_CHANGED);
					}
				};
			
			jspinner.addChangeListener(changeListener);
		}

		if (actionList == null)
		{
			actionList = new ActionList();
		}

		actionList.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		if (actionList == null)
		{
			return;
		}

		actionList.removeActionListener(listener);
		
		// Dropping the empty list lets addActionListener build a new one on the next registration.
		if (actionList.isActionListenersEmpty())
		{
			actionList = null;
		}
	}

	private void fireActionListeners(int number, String cmd)
	{
		if (actionList == null)
		{
			return;
		}
		
		actionList.fireActionListeners(this, number, cmd);
	}
	
	//=====================================GET & SET===================================================

	public JSpinner getJSpinner()
	{
		return jspinner;
	}
}
