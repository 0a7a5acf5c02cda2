/*
 * Edits one application rule of a device policy through a Swing form, and keeps three things in
 * step: the form, the rule object (mAppPolicy) and the DevicePolicy that owns it. Text fields are
 * named after Field values, so one shared InputVerifier can map a component back to its field when
 * focus leaves it. The verifier writes the text into the rule via saveField and then grades it via
 * validateField, which tracks failures in mInvalidFields and marks the rule valid or invalid. The
 * first focus on any field adds the rule to the device policy, Delete removes it again, and mSaved
 * records which of the two holds. Two buttons look up certificate digests or package thumbprints
 * through the provider list on a SwingWorker and let the user pick among several results.
 */
import com.cyratix.AppPolicy;
import com.cyratix.AppProviderList;
import com.cyratix.DevicePolicy;
import com.cyratix.DevicePolicy.DeviceType;
import com.cyratix.IAppProvider.CertId;
import com.cyratix.IAppProvider.PackageId;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;

/**
 * Each rule shown here belongs to the DevicePolicy given by setDevicePolicy, which must be called
 * before the form is used, because validation, reset and both lookups read that policy's type. The
 * panel holds the rule being edited; setPolicy points it at an existing rule and reset at a fresh
 * one.
 */
@SuppressWarnings("serial")
public class PolicyPanel extends javax.swing.JPanel {

	/**
	 * Creates new form PolicyPanel
	 */
	public PolicyPanel() {
		// The generated components must exist before addField can name them and attach the
		// verifier and focus listener.
		initComponents();
        // The component name is the Field's display text, which customInputVerifier later compares
        // with Field.toString() to decide which field to save. A text field without a matching
        // name would be verified but never saved.
        addField(friendlyNameField, Field.FRIENDLY_NAME.toString());
        addField(appIdField, Field.APP_ID.toString());
        addField(minVerField, Field.MINIMUM_VERSION.toString());
        addField(certsField, Field.CERTIFICATE.toString());
        addField(thumbprintsField, Field.THUMBPRINT.toString());
		addField(dnsDomainsField, Field.DNS_DOMAIN.toString());
		// The checkbox gets only the focus listener, not the verifier, because its value is saved
		// from its action handler instead.
		allowSidCheckBox.addFocusListener(new customFocusListener());
		// Until reset or setPolicy replaces it, the rule being edited is a new Android rule,
		// whatever device policy is set later.
		mAppPolicy = new AppPolicy(DeviceType.android);
	}
	
    /**
     * Fields the form can save and validate. The display text doubles as the Swing component name
     * and as the wording in the invalid-fields dialog, where EnumSet's toString renders a set
     * holding APP_ID and CERTIFICATE as "[App ID, Certificate]".
     */
    public enum Field {
        FRIENDLY_NAME("Friendly Name"), APP_ID("App ID"), MINIMUM_VERSION("Minimum Version"), CERTIFICATE("Certificate"), THUMBPRINT("Thumbprint"), DNS_DOMAIN("DNS Domain"), ALLOW_SHARED_UID("Allow Shared UID");

        private final String name;
        
        Field(String name) {
            this.name = name;
        }
        
        public String toString() {
        	return name;
        }
    }
    
	/**
	 * Gives the component the name that ties it to its Field. It then attaches the verifier that
	 * saves on focus loss and the listener that registers the rule on focus gain.
	 */
	private void addField(JComponent component, String name) {
        component.setName(name);
        component.setInputVerifier(new customInputVerifier());
        component.addFocusListener(new customFocusListener());
	}
	
	/**
	 * Shared by every registered text field and by the checkbox.
	 */
	private class customFocusListener implements FocusListener {
	    @Override
	    public void focusGained(FocusEvent e) {
    		// A fresh focus lets validateRule show its warning again.
    		mInvalidDialogShown = false;
	    	// Puts the rule into the device policy on the first interaction, so a blank form that
	    	// is never touched adds nothing. mSaved stops the same rule being added twice until
	    	// Delete or reset clears it.
	    	if (!mSaved) {
	    		mDevicePolicy.addElement(mAppPolicy);
	    		mSaved = true;
	    	}
	    }

	    @Override
	    public void focusLost(FocusEvent e) {
	    }
	}

	/**
	 * Swing calls verify when focus is about to leave a named component; this saves that
	 * component's field. It always returns true, so focus is never held in a field even when its
	 * content fails; failure shows only as a red label.
	 */
	private class customInputVerifier extends InputVerifier {
		@Override
		public boolean verify(JComponent input) {
			// Locks on the outer panel so that saves triggered by verification run one at a time
			// against the shared rule and mInvalidFields.
			synchronized (PolicyPanel.this) {
	    		// Linear lookup by component name: the first Field whose text matches wins, and a
	    		// name that matches none saves nothing.
	    		for (Field f : Field.values()) {
	    			if (f.toString().equals(input.getName())) {
	    				saveField(f);
	    				break;
	    			}
	    		}
	    		return true;
			}
		}
	}
	
	/**
	 * Set once the invalid-fields warning has been shown, so validateRule asks only once until
	 * focus returns to a field or the form is reset.
	 */
	private boolean mInvalidDialogShown = false;
	/**
	 * Fields whose last validation failed; the rule is marked valid again only when this set
	 * becomes empty.
	 */
	private EnumSet<Field> mInvalidFields = EnumSet.noneOf(Field.class);
	
	/**
	 * Source for the certificate and thumbprint lookups; it must be set before either button is
	 * used.
	 */
	private AppProviderList mAppProviders;
	/**
	 * The rule being edited. setPolicy and reset replace the reference outright; they do not copy
	 * values into the existing object.
	 */
	private AppPolicy mAppPolicy;
	/**
	 * True while mAppPolicy is in the device policy's list. The first focus or setPolicy sets it;
	 * Delete and reset clear it.
	 */
	private boolean mSaved = false;

	public void setAppProviders(AppProviderList appProviders) {
		mAppProviders = appProviders;
	}

	/**
	 * This method is called from within the constructor to initialize the
	 * form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {

		friendlyNamePanel = new javax.swing.JPanel();
		friendlyNameLabel = new javax.swing.JLabel();
		friendlyNameField = new javax.swing.JTextField();
		appIdPanel = new javax.swing.JPanel();
		appIdLabel = new javax.swing.JLabel();
		appIdField = new javax.swing.JTextField();
		minVerPanel = new javax.swing.JPanel();
		minVerLabel = new javax.swing.JLabel();
		minVerField = new javax.swing.JTextField();
		certsPanel = new javax.swing.JPanel();
		matchCertLabel = new javax.swing.JLabel();
		fetchCertBtn = new javax.swing.JButton();
		certScrollPane = new javax.swing.JScrollPane();
		certsField = new javax.swing.JTextArea();
		thumbprintPanel = new javax.swing.JPanel();
		thumbprintLabel = new javax.swing.JLabel();
		calculateThumbprintBtn = new javax.swing.JButton();
		thumbprintScrollPane = new javax.swing.JScrollPane();
		thumbprintsField = new javax.swing.JTextArea();
		dnsPanel = new javax.swing.JPanel();
		dnsDomainsLabel = new javax.swing.JLabel();
		dnsDomainsScrollPane = new javax.swing.JScrollPane();
		dnsDomainsField = new javax.swing.JTextArea();
		allowSidPanel = new javax.swing.JPanel();
		allowSidCheckBox = new javax.swing.JCheckBox();
		buttonsPanel = new javax.swing.JPanel();
		deleteRuleButton = new javax.swing.JButton();

		// Stacks the section panels top to bottom in the order they are added below; hiding a
		// section with setVisible collapses its space.
		setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

		friendlyNameLabel.setText("Friendly Name:");
		friendlyNameLabel
				.setToolTipText("The 'Friendly Name' will be used instead of the 'App ID' for display (optional)");

		// Each section uses its own GroupLayout with a fixed leading gap of about 20 pixels, so
		// labels and inputs line up across sections.
		javax.swing.GroupLayout friendlyNamePanelLayout = new javax.swing.GroupLayout(
				friendlyNamePanel);
		friendlyNamePanel.setLayout(friendlyNamePanelLayout);
		friendlyNamePanelLayout
				.setHorizontalGroup(friendlyNamePanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								friendlyNamePanelLayout
										.createSequentialGroup()
										.addGap(20, 20, 20)
										.addComponent(friendlyNameLabel,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												131,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(42, 42, 42)
										.addComponent(
												friendlyNameField,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												263,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addContainerGap(21, Short.MAX_VALUE)));
		friendlyNamePanelLayout
				.setVerticalGroup(friendlyNamePanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								friendlyNamePanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												friendlyNamePanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																friendlyNameLabel)
														.addComponent(
																friendlyNameField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		add(friendlyNamePanel);

		appIdLabel.setText("App ID:");
		appIdLabel.setToolTipText("Application ID (required)");

		javax.swing.GroupLayout appIdPanelLayout = new javax.swing.GroupLayout(
				appIdPanel);
		appIdPanel.setLayout(appIdPanelLayout);
		appIdPanelLayout
				.setHorizontalGroup(appIdPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								appIdPanelLayout
										.createSequentialGroup()
										.addGap(21, 21, 21)
										.addComponent(appIdLabel,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												130,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(42, 42, 42)
										.addComponent(
												appIdField,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												265,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addContainerGap(19, Short.MAX_VALUE)));
		appIdPanelLayout
				.setVerticalGroup(appIdPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								appIdPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												appIdPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(appIdLabel)
														.addComponent(
																appIdField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		add(appIdPanel);

		minVerLabel.setText("Minimum Version:");
		minVerLabel
				.setToolTipText("The minimum version as specified in the package's manifest attribute 'android:versionCode' (optional)");

		javax.swing.GroupLayout minVerPanelLayout = new javax.swing.GroupLayout(
				minVerPanel);
		minVerPanel.setLayout(minVerPanelLayout);
		minVerPanelLayout
				.setHorizontalGroup(minVerPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								minVerPanelLayout
										.createSequentialGroup()
										.addGap(21, 21, 21)
										.addComponent(minVerLabel,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												136,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(35, 35, 35)
										.addComponent(minVerField,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												265,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addContainerGap(20, Short.MAX_VALUE)));
		minVerPanelLayout
				.setVerticalGroup(minVerPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								minVerPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												minVerPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(minVerLabel)
														.addComponent(
																minVerField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		add(minVerPanel);

		// The certificate section is sized for a label, a text area 120 pixels high and the fetch
		// button beneath it.
		certsPanel.setPreferredSize(new java.awt.Dimension(477, 200));

		matchCertLabel.setText("Match Certificate ID:");
		matchCertLabel
				.setToolTipText("Match a digest of the application signing certificate (optional)");

		fetchCertBtn.setText("Fetch Certificate ID");
		fetchCertBtn
				.setToolTipText("Fetches a digest of the application signing certificate from Google Play or the local system, if available (optional)");
		// The button handlers only forward to the private methods further down, which hold the
		// lookup logic.
		fetchCertBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fetchCertBtnActionPerformed(evt);
			}
		});

		certScrollPane.setPreferredSize(new java.awt.Dimension(262, 120));

		certsField.setColumns(20);
		certsField.setRows(5);
		certScrollPane.setViewportView(certsField);

		javax.swing.GroupLayout certsPanelLayout = new javax.swing.GroupLayout(
				certsPanel);
		certsPanel.setLayout(certsPanelLayout);
		certsPanelLayout
				.setHorizontalGroup(certsPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								certsPanelLayout
										.createSequentialGroup()
										.addGap(20, 20, 20)
										.addGroup(
												certsPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(
																fetchCertBtn)
														.addGroup(
																certsPanelLayout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(
																				matchCertLabel,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				136,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				certScrollPane,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				436,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))
										.addContainerGap(21, Short.MAX_VALUE)));
		certsPanelLayout
				.setVerticalGroup(certsPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								certsPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(matchCertLabel)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												certScrollPane,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												120,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(fetchCertBtn)
										.addContainerGap()));

		add(certsPanel);

		thumbprintLabel.setText("Match Thumbprint:");
		thumbprintLabel
				.setToolTipText("Match the thumbprint (hash) of the executable file (optional)");

		calculateThumbprintBtn.setText("Calculate Thumbprint");
		calculateThumbprintBtn
				.setToolTipText("Calculates the thumbprint (hash) of the executable file (optional, only available on Mac)");
		calculateThumbprintBtn
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						calculateThumbprintBtnActionPerformed(evt);
					}
				});

		thumbprintsField.setColumns(20);
		thumbprintsField.setRows(5);
		thumbprintScrollPane.setViewportView(thumbprintsField);

		javax.swing.GroupLayout thumbprintPanelLayout = new javax.swing.GroupLayout(
				thumbprintPanel);
		thumbprintPanel.setLayout(thumbprintPanelLayout);
		thumbprintPanelLayout
				.setHorizontalGroup(thumbprintPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								thumbprintPanelLayout
										.createSequentialGroup()
										.addGap(20, 20, 20)
										.addGroup(
												thumbprintPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(
																calculateThumbprintBtn)
														.addGroup(
																thumbprintPanelLayout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(
																				thumbprintLabel,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				136,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				thumbprintScrollPane,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				437,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))
										.addContainerGap(20, Short.MAX_VALUE)));
		thumbprintPanelLayout
				.setVerticalGroup(thumbprintPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								thumbprintPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(thumbprintLabel)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												thumbprintScrollPane,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												69, Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(calculateThumbprintBtn)
										.addContainerGap()));

		add(thumbprintPanel);

		dnsDomainsLabel.setText("DNS Domains:");
		dnsDomainsLabel
				.setToolTipText("A list of semi-colon delimited domains intended to be tunneled by the system's native browser (optional)");

		dnsDomainsField.setColumns(20);
		dnsDomainsField.setRows(5);
		dnsDomainsScrollPane.setViewportView(dnsDomainsField);

		javax.swing.GroupLayout dnsPanelLayout = new javax.swing.GroupLayout(
				dnsPanel);
		dnsPanel.setLayout(dnsPanelLayout);
		dnsPanelLayout
				.setHorizontalGroup(dnsPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								dnsPanelLayout
										.createSequentialGroup()
										.addGap(20, 20, 20)
										.addGroup(
												dnsPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																dnsDomainsScrollPane,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																437,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																dnsDomainsLabel,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																136,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addContainerGap(20, Short.MAX_VALUE)));
		dnsPanelLayout
				.setVerticalGroup(dnsPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								dnsPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(dnsDomainsLabel)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												dnsDomainsScrollPane,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												85, Short.MAX_VALUE)
										.addContainerGap()));

		add(dnsPanel);

		// Selected by default, the same state that resetFields restores.
		allowSidCheckBox.setSelected(true);
		allowSidCheckBox.setText("Allow Shared UID");
		allowSidCheckBox
				.setToolTipText("If set to false, applications with an 'android:sharedUserId' attribute specified in the package manifest will not match this rule, and will be prevented from accessing the tunnel.");
		allowSidCheckBox
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						allowSidCheckBoxActionPerformed(evt);
					}
				});

		javax.swing.GroupLayout allowSidPanelLayout = new javax.swing.GroupLayout(
				allowSidPanel);
		allowSidPanel.setLayout(allowSidPanelLayout);
		allowSidPanelLayout
				.setHorizontalGroup(allowSidPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								allowSidPanelLayout
										.createSequentialGroup()
										.addGap(20, 20, 20)
										.addComponent(allowSidCheckBox)
										.addContainerGap(
												313,
												Short.MAX_VALUE)));
		allowSidPanelLayout
				.setVerticalGroup(allowSidPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								allowSidPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(allowSidCheckBox)
										.addContainerGap(
												47,
												Short.MAX_VALUE)));

		add(allowSidPanel);

		// A minimum height of 61 keeps room for the Delete button when the panel is squeezed.
		buttonsPanel.setMinimumSize(new java.awt.Dimension(0, 61));

		deleteRuleButton.setText("Delete");
		deleteRuleButton.setToolTipText("Delete current rule");
		deleteRuleButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						deleteRuleButtonActionPerformed(evt);
					}
				});

		javax.swing.GroupLayout buttonsPanelLayout = new javax.swing.GroupLayout(
				buttonsPanel);
		buttonsPanel.setLayout(buttonsPanelLayout);
		buttonsPanelLayout.setHorizontalGroup(buttonsPanelLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						buttonsPanelLayout
								.createSequentialGroup()
								.addGap(20, 20, 20)
								.addComponent(deleteRuleButton)
								.addContainerGap(397, Short.MAX_VALUE)));
		// The stretchable gap above Delete and the fixed 20-pixel gap below it keep the button at
		// the bottom of its section.
		buttonsPanelLayout
				.setVerticalGroup(buttonsPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								buttonsPanelLayout
										.createSequentialGroup()
										.addContainerGap(32, Short.MAX_VALUE)
										.addComponent(deleteRuleButton)
										.addGap(20, 20, 20)));

		add(buttonsPanel);
	}// </editor-fold>                        

	/**
	 * Shows a placeholder, asks the provider list for certificate digests off the event thread,
	 * then fills the field and the rule on the event thread in done().
	 */
	private void fetchCertBtnActionPerformed(java.awt.event.ActionEvent evt) {
		certsField.setText("Fetching certificate, please wait");
		new SwingWorker<List<CertId>, Object>() {
			@Override
			protected List<CertId> doInBackground() throws Exception {
				// Uses the app ID as typed and the device policy's type; an exception thrown here
				// reaches done() through get().
				return mAppProviders.getCertId(appIdField.getText(),
						mDevicePolicy.getDeviceType());
			}

			@Override
			protected void done() {
				try {
					// get() rethrows any failure from doInBackground wrapped in an exception, and
					// the catch below turns that into an empty field.
					List<CertId> results = get();
					// No match: clear the placeholder and tell the user, leaving the rule's
					// certificate list unchanged.
					if (results.isEmpty()) {
						certsField.setText("");
						JOptionPane.showMessageDialog(null, "Could not find app with id: " + appIdField.getText(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Results for an app ID other than the one the rule now holds are dropped
					// without touching the field or the rule. This happens, for example, when the
					// user switched rules while the lookup ran.
					if (!results.get(0).appInfo.id.equals(mAppPolicy
							.getAppId()))
						return;
					System.out.println("done: got " + results.size()
							+ " cert ids for " + appIdField.getText());
					// The dialog appears only if some result's digest differs from the first one.
					// For digests A, A, B the loop skips both A entries and shows all three
					// results at B. For A, A every entry is skipped and the loop falls through to
					// the single-digest path.
					for (CertId cert : results) {
						if (cert.thumbprint.equals(results.get(0).thumbprint)) {
							continue;
						}
						final CertThumbprintPanel panel = new CertThumbprintPanel(
								results);
						panel.setVisible(true);
						Object[] options = { "OK", "Cancel" };
						// The options are custom, so the return value is the chosen index. "OK" is
						// 0, which equals OK_OPTION; "Cancel" (1) or closing the dialog (-1)
						// clears the field.
						int choice = JOptionPane.showOptionDialog(null, panel,
								"Select Certificate", JOptionPane.YES_NO_OPTION,
								JOptionPane.PLAIN_MESSAGE, null, options,
								options[0]);
						if (choice == JOptionPane.OK_OPTION) {
							System.out.println("got cert thumbprints:"
									+ panel.getThumbprints());
							certsField.setText(StringUtils.join(panel
									.getThumbprints(), "\n"));
							mAppPolicy.setCertIds(panel.getThumbprints());
						} else {
							System.out.println("cancelled thumbprint");
							certsField.setText("");
						}
						// Whatever the choice, one dialog settles the lookup, so the loop never
						// runs past the first differing entry.
						return;
					}
					// All results share one digest, so it is written to the field and read back
					// split on newlines, giving the rule a one-entry list.
					certsField.setText(results.get(0).thumbprint);
					String certIds[] = certsField.getText().split("\n");
					mAppPolicy.setCertIds(Arrays.asList(certIds));
				} catch (Exception e) {
					certsField.setText("");
					System.out.println("failed to get cert ids");
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	/**
	 * Same flow as the certificate lookup, but for package thumbprints, which are shown in the
	 * thumbprint field and stored in the rule's UID list.
	 */
	private void calculateThumbprintBtnActionPerformed(java.awt.event.ActionEvent evt) {
		thumbprintsField.setText("Calculating thumbprint, please wait");
		new SwingWorker<List<PackageId>, Object>() {
			@Override
			protected List<PackageId> doInBackground() throws Exception {
				return mAppProviders.getPackageId(appIdField.getText(), mDevicePolicy.getDeviceType());
			}

			@Override
			protected void done() {
				try {
					List<PackageId> results = get();
					if (results.isEmpty()) {
						thumbprintsField.setText("");
						JOptionPane.showMessageDialog(null, "Could not find app with id: " + appIdField.getText(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Drops results that belong to an app ID other than the rule's current one.
					if (!results.get(0).appInfo.id.equals(mAppPolicy
							.getAppId()))
						return;
					System.out.println("done: got " + results.size()
							+ " thumbprints");
					// Here any second result opens the chooser, even one whose thumbprint repeats
					// the first; the certificate lookup instead compares digests.
					if (results.size() > 1) {
						final PackageThumbprintPanel panel = new PackageThumbprintPanel(
								results);
						panel.setVisible(true);
						Object[] options = { "OK", "Cancel" };
						// Index 0 ("OK") equals OK_OPTION. Cancel or closing the dialog clears the
						// field but leaves the rule's UIDs as they were.
						int choice = JOptionPane.showOptionDialog(null, panel,
								"Select Thumbprint", JOptionPane.YES_NO_OPTION,
								JOptionPane.PLAIN_MESSAGE, null, options,
								options[0]);
						if (choice == JOptionPane.OK_OPTION) {
							System.out.println("got package thumbprints:"
									+ panel.getThumbprints());
							thumbprintsField.setText(StringUtils.join(panel
									.getThumbprints(), "\n"));
							mAppPolicy.setUids(Arrays.asList(panel.getThumbprints()));
						} else {
							System.out.println("cancelled thumbprint");
							thumbprintsField.setText("");
						}
					} else {
						// With exactly one result, its thumbprint becomes a one-entry UID list.
						thumbprintsField.setText(results.get(0).thumbprint);
						String uids[] = thumbprintsField.getText().split("\n");
						mAppPolicy.setUids(Arrays.asList(uids));
					}
				} catch (Exception e) {
					thumbprintsField.setText("");
					System.out.println("failed to get package thumbprints");
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	/**
	 * Takes the rule out of the device policy. Because mSaved is cleared, the next focus on any
	 * field adds the same rule object back.
	 */
	private void deleteRuleButtonActionPerformed(java.awt.event.ActionEvent evt) {
		mSaved = false;
		mDevicePolicy.removeElement(mAppPolicy);
	}

	/**
	 * The checkbox saves on every click, since it has no input verifier.
	 */
	private void allowSidCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		saveField(Field.ALLOW_SHARED_UID);
	}
	
	// Variables declaration                     

	private javax.swing.JCheckBox allowSidCheckBox;

	private javax.swing.JPanel allowSidPanel;

	private javax.swing.JTextField appIdField;

	private javax.swing.JLabel appIdLabel;

	private javax.swing.JPanel appIdPanel;

	private javax.swing.JPanel buttonsPanel;

	private javax.swing.JButton calculateThumbprintBtn;

	private javax.swing.JScrollPane certScrollPane;

	private javax.swing.JTextArea certsField;

	private javax.swing.JPanel certsPanel;

	private javax.swing.JButton deleteRuleButton;

	private javax.swing.JTextArea dnsDomainsField;

	private javax.swing.JLabel dnsDomainsLabel;

	private javax.swing.JScrollPane dnsDomainsScrollPane;

	private javax.swing.JPanel dnsPanel;

	private javax.swing.JButton fetchCertBtn;

	private javax.swing.JTextField friendlyNameField;

	private javax.swing.JLabel friendlyNameLabel;

	private javax.swing.JPanel friendlyNamePanel;

	private javax.swing.JLabel matchCertLabel;

	private javax.swing.JTextField minVerField;

	private javax.swing.JLabel minVerLabel;

	private javax.swing.JPanel minVerPanel;

	private javax.swing.JLabel thumbprintLabel;

	private javax.swing.JPanel thumbprintPanel;

	private javax.swing.JScrollPane thumbprintScrollPane;

	private javax.swing.JTextArea thumbprintsField;

	// End of variables declaration                   
	
	private DevicePolicy mDevicePolicy;
	
	/**
	 * Checks the field's current text against its pattern, colours its label through patternMatch,
	 * updates mInvalidFields and the rule's valid flag, and notifies the device policy. Returns
	 * whether this one field passed.
	 */
	private boolean validateField(Field f) {
		boolean isValid = false;
    	switch (f) {
    	case FRIENDLY_NAME:
			isValid = true;
			break;
    	case APP_ID:
    		// A trailing ".*" wildcard is removed before checking. "com.example.*" is checked as
    		// "com.example" and passes, while ".*" alone becomes an empty string and fails.
    		String appId = appIdField.getText();
    		if (appId.endsWith(".*")) {
    			appId = appId.substring(0, appId.length() - 2);
    		}
			// The DNS section is shown only for iOS rules whose app ID, after stripping, is
			// exactly "mobilesafari"; each App ID validation recomputes this.
			dnsPanel.setVisible(appId.equals("mobilesafari") && mDevicePolicy.getDeviceType() == DeviceType.ios);
			// Accepts "*" alone, or one or more dot-separated segments of letters, digits, '-' and
			// '_', such as "com.example_app". "com..example" fails on its empty segment.
			isValid =  appId.equals("*") || patternMatch("[-_A-Za-z0-9]+(\\.[-_A-Za-z0-9]+)*", appId, appIdLabel);
    		break;
    	case MINIMUM_VERSION:
    		// Digits only; an empty field passes because the pattern allows zero characters.
    		isValid = patternMatch("[0-9]*", minVerField.getText(), minVerLabel);
    		break;
    	case CERTIFICATE:
    		// Hex digits and newlines only, so one digest per line. Spaces or colons make it
    		// invalid; an empty field passes.
    		isValid = patternMatch("[A-Fa-f0-9\n]*", certsField.getText(), matchCertLabel);
    		break;
    	case THUMBPRINT:
   			isValid = patternMatch("[A-Fa-f0-9\n]*", thumbprintsField.getText(), thumbprintLabel);
    		break;
    	case DNS_DOMAIN:
			// Word characters, '-', ';', '.' and newlines are allowed; an empty field passes.
			isValid = patternMatch("[-;\\w\\.\n]*", dnsDomainsField.getText(), dnsDomainsLabel);
    		break;
    	case ALLOW_SHARED_UID:
			isValid = true;
			break;
    	default:
    		return false;
    	}
    	// A passing field clears only its own entry, and the rule is flagged valid only once no
    	// other field is still failing. For example, fixing App ID while Certificate is still bad
    	// keeps the rule invalid.
    	if (isValid) {
    		mInvalidFields.remove(f);
    		if (mInvalidFields.isEmpty()) {
    			mAppPolicy.setValid(true);
    		}
    	} else {
    		mInvalidFields.add(f);
    		mAppPolicy.setValid(false);
    	}
    	// Always fired, pass or fail, so views of the device policy can redraw the rule's state.
    	mDevicePolicy.contentsChanged();
    	return isValid;
	}
    
    /**
     * Returns true for a rule not yet in the device policy, since there is nothing to check.
     * Otherwise it revalidates App ID and reports whether any field is still failing, optionally
     * asking the user whether to continue.
     */
    public boolean validateRule(boolean showInvalidDialog) {
    	if (!mSaved)
    		return true;
		// Only App ID is rechecked here; the other fields keep the result of their last save or of
		// setPolicy.
		validateField(Field.APP_ID);
    	boolean isValid = mInvalidFields.isEmpty();
        if (!isValid && showInvalidDialog) {
    		// The warning is shown once per focus session: a second call before focus returns to a
    		// field returns true without asking again.
    		if (mInvalidDialogShown) {
    			return true;
    		}
    		mInvalidDialogShown = true;
        	int result = JOptionPane.showConfirmDialog(null, "The following fields are invalid:\n" + mInvalidFields + "\nProceed anyway?", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        	// Only "Yes" proceeds. "No" or closing the dialog returns false.
        	return result == JOptionPane.YES_OPTION;
        }
        return isValid;
    }
    
    /**
     * Compiles the pattern on each call and requires the whole text to match, not just part of it.
     * The label turns red on failure and black on success, which is how field errors are shown.
     */
    private boolean patternMatch(String pattern, String text, JLabel label) {
        Pattern regex = Pattern.compile(pattern);
        if (regex.matcher(text).matches()) {
        	label.setForeground(Color.black);
        	return true;
        }
        label.setForeground(Color.red);
        return false;
    }
    
	/**
	 * Copies one form value into the rule, then validates that field. Called from the input
	 * verifier on focus loss and from the checkbox handler.
	 */
	private void saveField(Field f) {
		switch (f) {
		case FRIENDLY_NAME:
			// Blank or whitespace-only text is stored as null, but other text is stored untrimmed,
			// so " MyApp " keeps its spaces.
			mAppPolicy.setDisplayName(friendlyNameField.getText().trim().length() > 0 ? friendlyNameField.getText() : null);
			mDevicePolicy.contentsChanged();
			break;
    	case APP_ID:
			mAppPolicy.setAppId(appIdField.getText().trim().length() > 0 ? appIdField.getText() : null);
			mDevicePolicy.contentsChanged();
    		break;
    	case MINIMUM_VERSION:
			// Minimum version is stored as the raw string; validateField below checks that it is
			// digits only.
			mAppPolicy.setMinVer(minVerField.getText().trim().length() > 0 ? minVerField.getText() : null);
    		break;
    	case CERTIFICATE:
    		if (certsField.getText().trim().length() > 0) {
        		// One entry per line. String.split drops trailing empty strings, so "AB12\nCD34\n"
        		// gives ["AB12", "CD34"], while a leading blank line keeps an empty first entry.
        		String certIds[] = certsField.getText().split("\n");
				mAppPolicy.setCertIds(Arrays.asList(certIds));
    		} else {
				mAppPolicy.setCertIds(null);
    		}
    		break;
    	case THUMBPRINT:
    		if (thumbprintsField.getText().trim().length() > 0) {
        		String uids[] = thumbprintsField.getText().split("\n");
				mAppPolicy.setUids(Arrays.asList(uids));
    		} else {
				mAppPolicy.setUids(null);
    		}
    		break;
    	case DNS_DOMAIN:
    		if (dnsDomainsField.getText().trim().length() > 0) {
        		// The list is split on newlines only, so "a.com;b.com" on one line stays a single
        		// entry.
        		String domains[] = dnsDomainsField.getText().split("\n");
				mAppPolicy.setDomains(Arrays.asList(domains));
    		} else {
				mAppPolicy.setDomains(null);
    		}
    		break;
    	case ALLOW_SHARED_UID:
			mAppPolicy.setAllowUnknownSharedUid(allowSidCheckBox.isSelected());
			break;
    	default:
    		return;
    	}
    	// Runs after the value is stored, so a failing value is still written to the rule and only
    	// marked invalid.
    	validateField(f);
	}

	/**
	 * Binds the panel to its device policy and shows the sections that apply to its type. iOS gets
	 * thumbprints and DNS domains; every other type gets minimum version, certificates and the
	 * shared-UID option.
	 */
	public void setDevicePolicy(DevicePolicy policy) {
		mDevicePolicy = policy;
		if (policy.getDeviceType() == DeviceType.ios) {
			allowSidPanel.setVisible(false);
			certsPanel.setVisible(false);
			minVerPanel.setVisible(false);
			thumbprintPanel.setVisible(true);
			dnsPanel.setVisible(true);
			// Thumbprint calculation is enabled only when the editor runs on an operating system
			// whose upper-cased name contains "MAC".
			String OS = System.getProperty("os.name").toUpperCase(); 
			calculateThumbprintBtn.setEnabled(OS.contains("MAC"));
		} else {
			allowSidPanel.setVisible(true);
			certsPanel.setVisible(true);
			minVerPanel.setVisible(true);
			thumbprintPanel.setVisible(false);
			dnsPanel.setVisible(false);
		}
	}
	
    /**
     * Loads an existing rule: clears the form, marks the rule as already in the device policy,
     * copies each non-null property into its component, and revalidates unless the rule is new.
     */
    public void setPolicy(AppPolicy policy) {
        resetFields();
        // The rule is taken to be in the device policy already, so focus will not add it a second
        // time.
        mSaved = true;
        mAppPolicy = policy;
        if (null != policy.getDisplayName()) {
        	friendlyNameField.setText(policy.getDisplayName());
        	// Caret at 0 so that long values show their start rather than their end.
        	friendlyNameField.setCaretPosition(0);
        }
        if (null != policy.getAppId()) {
	        appIdField.setText(policy.getAppId());
	        appIdField.setCaretPosition(0);
        }
        minVerField.setText(policy.getMinVer());
        if (null != policy.getAllowUnknownSharedUid()) {
            allowSidCheckBox.setSelected(policy.getAllowUnknownSharedUid());
        }
        // List properties are joined with newlines, the same separator saveField splits on, so
        // loading and then saving a list gives back the same entries.
        if (null != policy.getCertIds()) {
            String text = StringUtils.join(policy.getCertIds(), "\n");
            certsField.setText(text);
        }
        if (null != policy.getUids()) {
        	String text = StringUtils.join(policy.getUids(), "\n"); 
            thumbprintsField.setText(text);
        }
        if (null != policy.getDomains()) {
        	String text = StringUtils.join(policy.getDomains(), "\n");
            dnsDomainsField.setText(text);
        }
        // Delete is enabled because the loaded rule is in the device policy; only this method
        // enables it.
        deleteRuleButton.setEnabled(true);
        // New rules skip validation, so an empty form starts with black labels. Existing rules get
        // each text field checked, and the App ID check also restores the DNS section's
        // visibility.
        if (!mAppPolicy.isNewRule()) {
        	validateField(Field.FRIENDLY_NAME);
        	validateField(Field.APP_ID);
        	validateField(Field.MINIMUM_VERSION);
        	validateField(Field.CERTIFICATE);
        	validateField(Field.THUMBPRINT);
        	validateField(Field.DNS_DOMAIN);
        }
    }

	public AppPolicy getPolicy() {
		return mAppPolicy;
	}
	
	/**
	 * Starts a blank rule of the device policy's type, which is not added until a field gains
	 * focus. Delete stays disabled until setPolicy loads a rule.
	 */
	public void reset() {
        mAppPolicy = new AppPolicy(mDevicePolicy.getDeviceType());
        deleteRuleButton.setEnabled(false);
		mSaved = false;
    	resetFields();
	}

    /**
     * Returns every component and the validation state to a blank form without touching
     * mAppPolicy, mSaved or the device policy; callers set those themselves.
     */
    private void resetFields() {
    	friendlyNameLabel.setForeground(Color.black);
    	friendlyNameField.setText("");
    	appIdLabel.setForeground(Color.black);
    	appIdField.setText("");
    	minVerLabel.setForeground(Color.black);
    	minVerField.setText("");
    	matchCertLabel.setForeground(Color.black);
    	certsField.setText("");
    	thumbprintLabel.setForeground(Color.black);
    	thumbprintsField.setText("");
    	dnsDomainsLabel.setForeground(Color.black);
    	dnsDomainsField.setText("");
		// The DNS section starts hidden; an App ID validation shows it again when needed.
		dnsPanel.setVisible(false);
        allowSidCheckBox.setSelected(true);
        // Clears failures left from the previous rule so they cannot keep the next rule marked
        // invalid.
        mInvalidFields.clear();
    	mInvalidDialogShown = false;
    }

}
