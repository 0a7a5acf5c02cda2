/*
 * A Swing form collects a username, password and Android ID, then signs in through the given
 * GooglePlayProvider on a background worker while a status label reports progress. The constructor
 * builds the widgets and wires Enter in any of the three fields to the same handler as the Login
 * button. It also fills in the username and Android ID from ConfigProps. After a successful login
 * those two values are saved back to ConfigProps and the enclosing window is hidden; Cancel only
 * hides the window. The password is never read from or written to ConfigProps.
 */
package com.cyratix;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class LoginGplayPanel extends JPanel {
	/**
	 * Its login method is called from the worker thread, not the event dispatch thread.
	 */
	private GooglePlayProvider mGplayProvider;
	LoginGplayPanel(GooglePlayProvider gplayProvider) {
		mGplayProvider = gplayProvider;
		initComponents();
		// One shared listener makes pressing Enter in any text field act like clicking Login; it
		// passes null as the event, which the handler never reads.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mLoginButtonActionPerformed(null);	
			}			
		};
		// Listeners are added after initComponents because the fields are null until it runs.
		mUsernameField.addActionListener(al);
		mPasswordField.addActionListener(al);
		mAndroidIdField.addActionListener(al);
		
		// The fields are filled in from the last successful login; when no setting is stored, the
		// default leaves them blank.
		mUsernameField.setText(ConfigProps.getInstance().getSetting(ConfigProps.GPLAY_USERNAME, ""));
		// Moving the caret to 0 makes a long stored value show its start rather than its end.
		mUsernameField.setCaretPosition(0);
		mAndroidIdField.setText(ConfigProps.getInstance().getSetting(ConfigProps.GPLAY_DEVICE_ID, ""));
		mAndroidIdField.setCaretPosition(0);
	}
	
    /**
     * The labels go in one column and the 165-pixel fields in the next, followed by the status
     * label and the two buttons aligned right.
     */
    private void initComponents()  {

        mUsernameLabel = new JLabel();
        mPasswordLabel = new JLabel();
        mAndroidIdLabel = new JLabel();
        mUsernameField = new JTextField();
        mPasswordField = new JPasswordField();
        mAndroidIdField = new JTextField();
        mStatusLabel = new JLabel();
        mLoginButton = new JButton();
        mCancelButton = new JButton();

        mUsernameLabel.setText("Username:");

        mPasswordLabel.setText("Password:");

        mAndroidIdLabel.setText("Android ID:");

        mLoginButton.setText("Login");
        mLoginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mLoginButtonActionPerformed(evt);
            }
        });

        mCancelButton.setText("Cancel");
        mCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mCancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(mStatusLabel, GroupLayout.PREFERRED_SIZE, 248, GroupLayout.PREFERRED_SIZE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(mLoginButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mCancelButton))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(mUsernameLabel)
                            .addComponent(mPasswordLabel)
                            .addComponent(mAndroidIdLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(mAndroidIdField, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                            .addComponent(mUsernameField, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                            .addComponent(mPasswordField, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        // Each label shares a baseline with its field, and a fixed 23-pixel gap separates the
        // status label from the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mUsernameLabel)
                    .addComponent(mUsernameField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mPasswordLabel)
                    .addComponent(mPasswordField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mAndroidIdLabel)
                    .addComponent(mAndroidIdField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mStatusLabel)
                .addGap(23, 23, 23)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mLoginButton)
                    .addComponent(mCancelButton)))
        );
    }

    /**
     * Only the Android ID is checked for blank, so an empty username or password still goes to the
     * provider. The status text is set before the worker starts, so the user sees it while login
     * runs off the event thread.
     */
    private void mLoginButtonActionPerformed(ActionEvent evt) {
    	if (mAndroidIdField.getText().isEmpty()) {
    		mStatusLabel.setText("Android ID is blank.");
    		return;
    	}
    	mStatusLabel.setText("Authenticating...");

    	SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean,Object>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				// The password's char array is turned into a String for the provider call.
				return mGplayProvider.login(mUsernameField.getText(), new String(mPasswordField.getPassword()), 
						mAndroidIdField.getText());
			}
			@Override
			protected void done() {
				// get() does not block here because done() runs only after doInBackground has
				// finished. If login throws, get() rethrows it and the login counts as failed.
				try {
					final boolean stat = get();
					if (!stat) {
						// A false result, or an exception caught below, shows the same failure
						// text and leaves the window open for another try.
						mStatusLabel.setText("Authentication Failed.");
					} else {
						mStatusLabel.setText("Authentication Succeeded.");
						// The settings are saved only on success, so a failed attempt leaves the
						// stored values unchanged.
						ConfigProps.getInstance().saveSetting(ConfigProps.GPLAY_USERNAME, mUsernameField.getText());
						ConfigProps.getInstance().saveSetting(ConfigProps.GPLAY_DEVICE_ID, mAndroidIdField.getText());
						// The window is found through the Cancel button because it sits in this
						// panel. The result is null when the panel is not yet in a window, and
						// then nothing is hidden.
						Window w = SwingUtilities.getWindowAncestor(mCancelButton);
						if (w != null) {
							w.setVisible(false);
						}
					}						
				} catch (Exception e) {
					e.printStackTrace();
					mStatusLabel.setText("Authentication Failed.");
				}
			}
    	};
    	worker.execute();
    }

    /**
     * The window is hidden rather than disposed, so it can be shown again with its fields still
     * filled in.
     */
    private void mCancelButtonActionPerformed(ActionEvent evt) {
    	Window w = SwingUtilities.getWindowAncestor(mCancelButton);
    	if (w != null) {
    		w.setVisible(false);
    	}    	
    }

    /**
     * These fields are assigned in initComponents.
     */
    private JButton mCancelButton;
    private JTextField mUsernameField;
    private JLabel mAndroidIdLabel;
    private JButton mLoginButton;
    private JLabel mUsernameLabel;
    private JPasswordField mPasswordField;
    private JTextField mAndroidIdField;
    private JLabel mStatusLabel;
    private JLabel mPasswordLabel;
}
