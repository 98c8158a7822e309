/*
 * Starts a small Swing window that shows a labeled form with a text field, a number field and a
 * table. main first sets up the application with ExampleSettings as its settings class and
 * registers the id "ExampleTable". It then builds and shows the frame on the event thread. The
 * table gets that same id, and closing the window calls SettingsUtil.saveUsingTempFileIfChanged.
 */
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import norvinia.ApplicationUtil;
import norvinia.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import norvinia.persistens.SettingsUtil;
import norvinia.ui.component.LabelFieldJComponent;
import norvinia.ui.component.MyJTableWithSettings;
import norvinia.ui.component.MyJTextField;
import norvinia.ui.component.NumberFieldJComponent;
import norvinia.ui.window.AbstractSettingsJFrame;

/**
 * A GUI program started with the library: its frame's bounds and its table's column widths are kept
 * in the settings file and come back on the next start.
 */
public class ExampleApplication extends AbstractSettingsJFrame
{
	private static final long serialVersionUID = 1L;

	/**
	 * Declares no members of its own; main passes its class to initGuiApplication.
	 */
	public static class ExampleSettings extends AbstractSettingWithFrameDialogAndTableSettings
	{
		private static final long serialVersionUID = 1L;
	}

	public ExampleApplication()
	{
		super("Example");

		final LabelFieldJComponent fields = new LabelFieldJComponent();
		fields.addLabelField("Name", new MyJTextField("World"));
		fields.addLabelField("Count", new NumberFieldJComponent(3, 0, 10));
		fields.addLabelField("Table", new MyJTableWithSettings("ExampleTable", new DefaultTableModel(new Object[][] { { "a", "1" }, { "b", "2" } }, new Object[] { "Key", "Value" })));
		getContentPane().add(fields, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				// windowClosed runs once the frame has been disposed, not when the close button is
				// only pressed.
				SettingsUtil.saveUsingTempFileIfChanged();
			}
		});
	}

	public static void main(String[] args)
	{
		ApplicationUtil.initGuiApplication("Example", "1.0", 1, ExampleSettings.class);
		// Runs before the frame is built, because invokeLater defers the table's creation until
		// after main returns.
		AbstractSettingWithFrameDialogAndTableSettings.addValidTableSettingsId("ExampleTable");

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				new ExampleApplication().setVisible(true);
			}
		});
	}
}
