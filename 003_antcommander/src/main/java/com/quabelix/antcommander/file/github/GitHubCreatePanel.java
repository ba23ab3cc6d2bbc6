/*
 * Swing form for opening a GitHub location: a URL field that is checked as the user types, and a
 * token row that is prefilled from stored settings. Validation reports its result to the enclosing
 * window through the Window.FormErrors client property and a Window.ValidForm property change. The
 * token row is built by a public static method, so other forms can reuse it. The getters return
 * the URL, the plain token, or an encrypted token that can be stored.
 */
package com.quabelix.antcommander.file.github;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

public final class GitHubCreatePanel extends JPanel {

    private final Model model;
    private AdvancedTextField urlField;
    private JPasswordField tokenField;

    public GitHubCreatePanel(final Model model) {
        this.model = model;
        setName("GitHubCreate");
        setLayout(new MigLayout());

        JLabel urlLabel = new JLabel(model.getRscString(this, "Url"));
        urlField = new AdvancedTextField(model, "GitHubUrl");
        JLabel urlTip = new JLabel(model.getRscString(this, "UrlTip"));
        FontUtils.makeItalic(urlTip);

        tokenField = new JPasswordField();
        JPanel tokenPane = createTokenPanel(model, tokenField);

        add(urlLabel);
        add(urlField, "growx, pushx, wrap 2px");
        add(urlTip, "skip, growx, pushx, wrap");
        add(tokenPane, "spanx, wrap");
        // The save-token toggle appears only when the Portable parameter is true.
        if (model.getBoolParam("Portable")) {
        	add(ParamComponentFactory.getYesNoComponent(model, "GitHub.SaveToken"), "wrap");
        }

        // Validating once before the listener is linked reports the starting state, so an empty
        // field shows as invalid right away.
        validateUrl();

        TextComponentUtils.link(urlField, v -> validateUrl());
    }

	/**
	 * Fills the given password field in place and returns the row that contains it. The caller
	 * keeps the field to read the token back later.
	 */
	public static JPanel createTokenPanel(final Model model, final JPasswordField tokenField) {
        JLabel tokenLabel = new JLabel(model.getRscString("GitHubCreate.Token.text"));
        tokenField.setToolTipText(model.getRscString("GitHubCreate.TokenFieldTooltip.text"));
        TextComponentUtils.addUndoRedoCapability(tokenField);
        JButton tokenButton = new JButton(model.getRscString("GitHubCreate.CreateToken.text"));
        tokenButton.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.VPN_KEY));
        tokenButton.setToolTipText(model.getRscString("GitHubCreate.CreateTokenTooltip.text"));
        tokenButton.addActionListener(e -> {
    		// Opens the GitHub token settings page in the desktop browser so the user can create a
    		// token.
    		DesktopUtils.browse("https://github.com/settings/tokens");
        });
        JLabel noDateLabel = new JLabel(model.getRscString("GitHubCreate.NoDateTime.text"));
        noDateLabel.setToolTipText(model.getRscString("GitHubCreate.NoDateTimeTooltip.text"));

		JPanel tokenPane = new JPanel(new MigLayout());
        tokenPane.add(tokenLabel);
        tokenPane.add(tokenField, "split 2, growx, pushx");
        tokenPane.add(tokenButton, "wrap");
        tokenPane.add(noDateLabel, "skip, wrap");

        // The token is loaded before the visibility listener is linked and the label is updated
        // straight after, so the no-date hint starts hidden whenever a stored token was filled in.
        loadToken(model, tokenField);
        TextComponentUtils.link(tokenField, v -> {
        	noDateLabel.setVisible(tokenField.getText().isEmpty());
        });
        noDateLabel.setVisible(tokenField.getText().isEmpty());
		return tokenPane;
    }

	/**
	 * A stored GitHubToken is decrypted. If decryption returns null, the field stays as it was.
	 * With nothing stored, the field gets GitHubFileProvider.defaultToken, which the provider
	 * initialises to an empty string.
	 */
	private static void loadToken(final Model model, final JPasswordField tokenField) {
		String token = model.getParam("GitHubToken");
		if (!token.isEmpty()) {
			token = FileObjectUtils2.decrypt2(token);
			if (token != null) {
				tokenField.setText(token);
			}
		} else {
			tokenField.setText(GitHubFileProvider.defaultToken);
		}
	}

    private void validateUrl() {
        String url = urlField.getText();
        // Any URL that does not begin with the github.com https prefix is rejected. For example, a
        // plain http address yields the NoValidUrl error and fires ValidForm from true to false.
        if (!url.startsWith("https://github.com/")) {
            putClientProperty("Window.FormErrors", List.of(model.getRscString(this, "NoValidUrl")));
            // Old and new values always differ here, so the listeners are notified on every
            // validation, including repeated ones.
            this.firePropertyChange("Window.ValidForm", true, false);
        } else {
            putClientProperty("Window.FormErrors", null);
            this.firePropertyChange("Window.ValidForm", false, true);
        }
    }

    public final String getUrl() {
        return urlField.getText();
    }

    /**
     * An empty field is returned as null, so callers can tell that no token was given.
     */
    public final String getToken() {
        String token = tokenField.getText();
        if (token.isEmpty()) {
			return null;
		}
        return token;
    }

	/**
	 * Returns null both for an empty field and when encryption fails; only the failure is logged.
	 */
	public final String getStoredToken() {
		String token = tokenField.getText();
        if (token.isEmpty()) {
			return null;
		}
		token = FileObjectUtils2.encrypt2(token);
		if (token == null) {
			LogManager.logInfo("Failed to store token.");
		}
        return token;
	}

}
