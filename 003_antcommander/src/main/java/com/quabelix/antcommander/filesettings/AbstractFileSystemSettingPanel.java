/*
 * Builds a base Swing panel for per-protocol connection settings, whose fields read and write
 * model params keyed by the panel key and, when a host is typed, narrowed to that host. The
 * constructor sets the title and icon client properties, then calls the subclass's buildPanel,
 * which adds fields through the helpers here. Each helper reads through the host-aware getValue
 * and writes through setStoredValue, so the host field's text chooses between host-specific and
 * all-hosts keys. Listeners linked to the host field reload checkboxes and timeouts when it
 * changes. Static helpers let connection code repeat the same lookups and build a Proxy from a
 * URI's host without a panel.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractFileSystemSettingPanel extends JPanel {

	private Model model;
	private String panelKey;
	/**
	 * Set by addHostNameField; every stored-value helper reads its lower-cased, trimmed text, so
	 * that method must run before any of them.
	 */
	private AdvancedTextField hostField;

	public AbstractFileSystemSettingPanel(Model model, String panelKey) {
		this.model = model;
		this.panelKey = panelKey;
		// With panelKey "FTP" the title key is "FileSystemSetting.FTP.text" and the icon key
		// "FileSystemSetting.FTP.icon".
		putClientProperty("Title", model.getRscString("FileSystemSetting." + panelKey + ".text"));
		putClientProperty("Icon", model.getRscIcon("FileSystemSetting." + panelKey + ".icon", 14));
		setLayout(new MigLayout());
		// Runs from the constructor, after model and panelKey are assigned but before any subclass
		// field initialisers run.
		buildPanel();
	}

	protected abstract void buildPanel();

	protected final Model getModel() {
		return model;
	}

	protected final void addHostNameField() {
		var hostnameLabel = new JLabel(model.getRscString("FileSystemSetting.HostName.text"));
		// The key includes the panel key, so each protocol panel gets its own host field key, such
		// as "FileSystemSetting.HostName.FTP".
		hostField = new AdvancedTextField(model, "FileSystemSetting.HostName." + panelKey);
		hostField.setToolTipText(model.getRscString("FileSystemSetting.HostName.Tooltip.text"));
		add(hostnameLabel);
		add(hostField, "wrap");
	}

	protected final JCheckBox addCheckBoxWithDefault(String key, boolean defaultValue) {
		var check = addCheckBox(key);
		// A key set nowhere, neither in user settings nor resources, shows the given default.
		if ("".equals(getStoredValue(key)))
			check.setSelected(defaultValue);
		return check;
	}

	protected final JCheckBox addCheckBox(String key) {
		var check = createCheckBox(key);
		add(check, "span, wrap");
		return check;
	}

	private JCheckBox createCheckBox(String key) {
		var text = getLabelText(key);
		// The initial state comes from the current host's value; a selection change stores "true"
		// or "false" under the current host's key.
		var check = new JCheckBox(text, getStoredBoolean(key));
		EventUtils.onSelect(check, selected -> setStoredValue(key, String.valueOf(selected)));
		// When the host text changes, the box reloads that host's value, falling back to the
		// all-hosts and resource values.
		TextComponentUtils.link(hostField, value -> check.setSelected(getStoredBoolean(key)));
		return check;
	}

	/**
	 * Shows translated labels but stores the raw values, so labels and values must stay in the
	 * same order. The combo is not added to this panel, and the caller places it. With values
	 * "EXPLICIT", "IMPLICIT" and stored "IMPLICIT", index 1 is selected; an empty or unknown
	 * stored value selects index 0.
	 */
	protected final JComboBox<String> addComboBox(String key, String... values) {
		var combo = new JComboBox<String>();
		for (String value: values) {
			var label = model.getRscString("FileSystemSetting." + key + "." + value + ".text");
			if (label.isEmpty())
				label = value;
			combo.addItem(label);
		}
		var currentValue = getStoredValue(key);
		int index = List.of(values).indexOf(currentValue);
		if (index == -1)
			index = 0;
		combo.setSelectedIndex(index);
		// Maps the selected index back to the raw value, so the stored text never depends on the
		// shown label.
		EventUtils.onSelect(combo, value -> setStoredValue(key, values[combo.getSelectedIndex()]));
		return combo;
	}

	protected final void addTimeoutField(String key) {
		var label = new JLabel(getLabelText(key));
		var field = new JTextField(getStoredValue(key), 4);
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		field.setToolTipText(model.getRscString("FileSystemSetting.TimeOut.Tooltip.text"));
		add(label);
		add(field, "wrap");
		// Each edit is stored under the current host's key, and a host change then reloads the
		// text for the new host.
		TextComponentUtils.link(field, value -> setStoredValue(key, value));
		TextComponentUtils.link(hostField, value -> field.setText(getStoredValue(key)));
	}

	/**
	 * For panelKey "FTPS" and key "PassiveMode", it tries
	 * "FileSystemSetting.FTPS.PassiveMode.text" first, then the shared
	 * "FileSystemSetting.PassiveMode.text".
	 */
	protected final String getLabelText(String key) {
		var label = model.getRscString("FileSystemSetting." + panelKey + "." + key + ".text");
		if (label.isEmpty())
			label = model.getRscString("FileSystemSetting." + key + ".text");
		return label;
	}

	private String getStoredValue(String key) {
		// Normalising means "MyHost " and "myhost" read and write the same keys.
		var host = hostField.getText().toLowerCase().trim();
		return getValue(model, panelKey, key, host);
	}
	
	private boolean getStoredBoolean(String key) {
		var host = hostField.getText().toLowerCase().trim();
		return isTrue(model, panelKey, key, host);
	}
	
	protected static boolean isTrue(Model model, String panelKey, String key, String host) {
		// Only the exact text "true" counts; empty or any other value gives false.
		return "true".equals(getValue(model, panelKey, key, host));
	}
	
	/** Returns the model value by giving priority to the host specific values */
	protected static String getValue(Model model, String panelKey, String key, String host) {
		String value;
		if (StringUtils.isNotBlank(host)) { // Host specific
			// For panelKey "FTP", host "myhost" and key "SoTimeout", this reads
			// "FileSystemSetting.FTP.myhost.SoTimeout".
			value = model.getParam("FileSystemSetting." + panelKey + "." + host + "." + key);
			if (!value.isEmpty())
				return value;
		}
		value = model.getParam("FileSystemSetting." + panelKey + "." + key);
		if (!value.isEmpty())
			return value;
		// No init value found in user settings
		return model.getRscString("FileSystemSetting." + panelKey + "." + key);
	}

	/**
	 * Uses the same key layout as getValue, so a value written while a host is typed is read back
	 * only for that host.
	 */
	private void setStoredValue(String key, String value) {
		var host = hostField.getText().toLowerCase().trim();
		if (StringUtils.isBlank(host)) // All hosts
			model.setParam("FileSystemSetting." + panelKey + "." + key, value);
		else // Host specific value
			model.setParam("FileSystemSetting." + panelKey + "." + host + "." + key, value);
	}
	
	/**
	 * The components are shown only while AdvancedSettings is true for the current host, and are
	 * re-checked on each change of that param, for all hosts or for one.
	 */
	protected final void bindAdvancedComponents(JComponent... comps) {
		model.getChangeListener().addPropertyChangeListener(a -> {
			if (a.getPropertyName().startsWith("FileSystemSetting." + panelKey + ".") && a.getPropertyName().endsWith(".AdvancedSettings"))
				updateAdvancedVisibility(comps);
		});
		// Applies the current state once, before any param change fires.
		updateAdvancedVisibility(comps);
	}

	private void updateAdvancedVisibility(JComponent... comps) {
		var advanced = getStoredBoolean("AdvancedSettings");
		for (var c : comps)
			c.setVisible(advanced);
		// Lays the panel out again so that hidden components no longer take space.
		doLayout();
	}
	
	// Proxy settings
	
	protected static String getHostFromUri(String uri) {
		try {
			var url = new URI(uri);
			return url.getHost();
		} catch (URISyntaxException use) {
			var host = StringUtils.stringBetween(uri, "@", "/");
			if (StringUtils.isBlank(host))
				LogManager.logInfo("# Malformed URI: " + uri);
			return host;
		}
	}
	
	/**
	 * createProxy maps "Default" to null and "Direct" to NO_PROXY, and passes any other stored
	 * type to Proxy.Type.valueOf, so the choices "HTTP" and "SOCKS" without credentials must keep
	 * those exact spellings.
	 */
	protected final JPanel createProxyPanel(boolean withCredentials) {
		var proxyPanel = new JPanel(new MigLayout());
		var proxyTypeLabel = new JLabel(getLabelText("ProxyType"));
		// addComboBox does not add the combo to this panel, which lets it be placed inside
		// proxyPanel.
		JComboBox<String> proxyTypeCombo = withCredentials ? addComboBox("ProxyType", "Default", "Stream", "HTTP", "Socks5"):
				addComboBox("ProxyType", "Default", "Direct", "HTTP", "SOCKS"); // Proxy.Type enum values

		var proxyHostnameLabel = new JLabel(getLabelText("ProxyHostname"));
		var proxyHostField = new AdvancedTextField(model, "FileProxyHostname");
		// Proxy host and port are written under the current host's key, like the other fields.
		TextComponentUtils.link(proxyHostField, host -> setStoredValue("ProxyHostname", host));
		var proxyPortLabel = new JLabel(getLabelText("ProxyPort"));
		var proxyPortField = new AdvancedTextField(model, "FileProxyPort");
		TextComponentUtils.link(proxyPortField, port -> setStoredValue("ProxyPort", port));
		
		var proxyBorder = BorderFactory.createTitledBorder(getLabelText("Proxy"));
		proxyPanel.setBorder(proxyBorder);
		proxyPanel.add(proxyTypeLabel);
		proxyPanel.add(proxyTypeCombo, "wrap");
		proxyPanel.add(proxyHostnameLabel);
		proxyPanel.add(proxyHostField, "wrap");
		proxyPanel.add(proxyPortLabel);
		proxyPanel.add(proxyPortField, "wrap");
		if (withCredentials) {
			var proxyUsernameLabel = new JLabel(getLabelText("ProxyUsername"));
			var proxyUsernameField = new AdvancedTextField(model, "FileProxyUsername");
			TextComponentUtils.link(proxyUsernameField, username -> setStoredValue("ProxyUsername", username));

			var proxyPasswordLabel = new JLabel(getLabelText("ProxyPassword"));
			var proxyPasswordField = new JPasswordField();
			// An empty password stores null; otherwise the value stored is the result of encrypt2.
			TextComponentUtils.link(proxyPasswordField, password -> setStoredValue("ProxyPassword", password.isEmpty() ? null : FileObjectUtils2.encrypt2(password)));
			
			proxyPanel.add(proxyUsernameLabel);
			proxyPanel.add(proxyUsernameField, "wrap");
			proxyPanel.add(proxyPasswordLabel);
			proxyPanel.add(proxyPasswordField, "wrap");
		}
		return proxyPanel;
	}
	
	/**
	 * A null result means the caller sets no proxy on the options. With type "HTTP", host
	 * "proxyhost" and port "8080", the result is an HTTP proxy at proxyhost:8080.
	 */
	protected static Proxy createProxy(Model model, String panelKey, String host) {
		var proxyType = getValue(model, panelKey, "ProxyType", host);
		if (StringUtils.isBlank(proxyType) || "Default".equals(proxyType))
			return null;
		if ("Direct".equals(proxyType))
			return Proxy.NO_PROXY;
		var type = Proxy.Type.valueOf(proxyType);
		var proxyHost = getValue(model, panelKey, "ProxyHostname", host);
		var proxyPort = getValue(model, panelKey, "ProxyPort", host);
		if (StringUtils.isBlank(proxyHost) && StringUtils.isBlank(proxyPort)) // Default
			return null;
		if (StringUtils.isBlank(proxyHost)) // Port set
			return new Proxy(type, new InetSocketAddress(Integer.parseInt(proxyPort)));
		return new Proxy(type, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
	}
}
